package com.mivetix.iride.run;

import android.app.Activity;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.account.Accounts;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.activities.LoginActivity;
import com.mivetix.iride.stubs.server.Backend;

/**
 * The runner's account walk (J1, J3-J7): a new account registers from the welcome screen, edits its
 * profile, changes its password, logs out and recovers its password; then the seed account logs in.
 */
public final class AccountWalk {

    private static final String EMAIL = "nora.walker@example.com", NEW_EMAIL = "nora.w@example.com";

    private AccountWalk() {
    }

    /** Walks the account jobs, pictures their screens, and returns the seed account's HomeActivity. */
    public static Activity walk(Activity welcome) throws Exception {
        Backend backend = Phone.backend();
        Phone.maps();
        System.out.println("[runner] register");
        Accounts.click(welcome, R.id.button_register);
        Activity register = Phone.follow(welcome);
        int[] fields = {R.id.reg_firstname, R.id.reg_lastname, R.id.reg_email, R.id.reg_phonenumber,
                R.id.reg_password, R.id.reg_passwordConfirm};
        String[] values = {"Nora", "Walker", EMAIL, "(555) 123-4567", "norapass", "norapass"};
        for (int i = 0; i < fields.length; i++) {
            Accounts.type(register, fields[i], values[i]);
        }
        Phone.picture(register, "02-register");
        Accounts.click(register, R.id.btnRegister);
        Activity home = Phone.next(register, 15000);
        Phone.run(5000);
        Phone.picture(home, "03-register-home");
        check(home instanceof HomeActivity && "norapass".equals(backend.passwordOf(EMAIL)), "registered");

        System.out.println("[runner] profile");
        ((HomeActivity) home).getSlidingMenu().showMenu(false);
        Phone.run(500);
        Phone.picture(home, "04-menu");
        Accounts.click(home, R.id.menu_link_profile);
        Accounts.until(() -> home.findViewById(R.id.text_firstname) != null);
        Phone.run(1500);
        Phone.picture(home, "05-profile");
        Accounts.click(home, R.id.buttonExtra); // Edit
        Accounts.type(home, R.id.text_email, NEW_EMAIL);
        Phone.picture(home, "06-profile-edit");
        Accounts.click(home, R.id.buttonExtra); // Save
        Accounts.awaitAlert("Your profile has been updated");
        System.out.println("[runner]   alert: " + PaymentWalk.answer(true));
        Phone.picture(home, "07-profile-saved");
        check("norapass".equals(backend.passwordOf(NEW_EMAIL)) && backend.passwordOf(EMAIL) == null, "profile saved");

        System.out.println("[runner] change password");
        Accounts.click(home, R.id.buttonChangePassword);
        Activity change = Phone.follow(home);
        Accounts.type(change, R.id.text_current_password, "norapass");
        Accounts.type(change, R.id.text_new_password, "nora-new");
        Accounts.type(change, R.id.text_confirm_password, "nora-new");
        Phone.picture(change, "08-change-password");
        Accounts.click(change, R.id.buttonExtra);
        Accounts.awaitAlert("Your password has been changed");
        System.out.println("[runner]   alert: " + PaymentWalk.answer(true));
        check(change.isFinishing() && "nora-new".equals(backend.passwordOf(NEW_EMAIL)), "password changed");

        System.out.println("[runner] log out");
        ((HomeActivity) home).getSlidingMenu().showMenu(false);
        Phone.run(500);
        Accounts.click(home, R.id.menu_link_logout);
        Activity login = Phone.follow(home);
        Phone.picture(login, "09-logged-out");
        check(login instanceof LoginActivity && home.isFinishing(), "logged out");

        System.out.println("[runner] recover the password");
        Accounts.click(login, R.id.button_forgot);
        Activity recovery = Phone.follow(login);
        Accounts.type(recovery, R.id.password_email, NEW_EMAIL);
        Phone.picture(recovery, "10-recovery");
        Accounts.click(recovery, R.id.btnResetPassword);
        Accounts.awaitAlert(recovery.getString(R.string.password_reset_sent));
        System.out.println("[runner]   alert: " + PaymentWalk.answer(true));
        check(recovery.isFinishing() && !"nora-new".equals(backend.passwordOf(NEW_EMAIL)), "password recovered");

        System.out.println("[runner] log in");
        Accounts.type(login, R.id.log_email, Phone.EMAIL);
        Accounts.type(login, R.id.log_password, Phone.PASSWORD);
        Phone.picture(login, "11-login");
        Accounts.click(login, R.id.button_login);
        Activity seedHome = Phone.next(login, 15000);
        Phone.run(1500);
        Phone.picture(seedHome, "12-home");
        return seedHome;
    }

    /** Fails the walk when a job did not reach its result. */
    private static void check(boolean reached, String result) {
        if (!reached) {
            throw new AssertionError("not " + result);
        }
    }
}
