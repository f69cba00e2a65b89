/*
 * Turns one user defined field object from server JSON into a read-only model, with a nested
 * attribute rule and its options built from the same object. The outer constructor reads each key
 * in turn, derives a boolean twin for each integer flag through boolFromInt and maps the display
 * type string to an enum, then builds an AttributeRuleModel from the "AttributeRule" object. That
 * rule in turn builds one AttributeRuleOptions per entry of its "Options" array. Both nested
 * classes are inner classes with private constructors, so they are created only within this class
 * and each keeps a reference to its enclosing instance. Parse errors are caught and printed rather
 * than thrown, leaving the fields not yet read at their defaults.
 */
package com.mivetix.iride.model;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Model of a user defined field (UDF) parsed from the server JSON, including its Readonly + Hidden properties.
public class UDFv2Model {

    private int mID;
    private int mEntityTypeID;
    private String mLabel;
    private String mDescription;
    /**
     * Integer flags like this one are kept raw beside a boolean twin, and the twin is true only
     * when the integer is exactly 1.
     */
    private int mRequireValid;
    private boolean mRequireValidBoolean;
    private int mRequired;
    private boolean mRequiredBoolean;
    private int mAttributeOwnerID;
    private int mReadonly;
    private boolean mReadonlyBoolean;
    private String mDefaultValue;
    private int mHidden;
    private boolean mHiddenBoolean;
    private String mDisplayType;
    /**
     * Null when the display type string is null, empty or not one of the three recognised names.
     */
    private UDFDisplayTypes mDisplayTypeView;

    private JSONObject mRawAttributeRule;
    private AttributeRuleModel mAttributeRuleModel;

    private String mValue;

    public UDFv2Model(JSONObject userDefinedField) {
        // Keys are read in this order, and the first missing or mistyped one throws JSONException,
        // which is caught below. Every field after it keeps its default (0, false or null), so a
        // missing "AttributeRule", for example, leaves both the rule model and mValue null while
        // the flags above are already set.
        try {
            mID = userDefinedField.getInt("ID");
            mEntityTypeID = userDefinedField.getInt("EntityType_ID");
            mLabel = userDefinedField.getString("Label");
            mDescription = userDefinedField.getString("Description");
            mRequireValid = userDefinedField.getInt("RequireValid");
            // Each boolean twin is derived through the getter right after its integer is stored;
            // placed before that assignment it would read 0 and always be false.
            mRequireValidBoolean = boolFromInt(getmRequireValid());
            mRequired = userDefinedField.getInt("Required");
            mRequiredBoolean = boolFromInt(getmRequired());
            mAttributeOwnerID = userDefinedField.getInt("AttributeOwner_ID");
            mReadonly = userDefinedField.getInt("Readonly");
            mReadonlyBoolean = boolFromInt(getmReadonly());
            mDefaultValue = userDefinedField.getString("DefaultValue");
            mHidden = userDefinedField.getInt("Hidden");
            mHiddenBoolean = boolFromInt(getmHidden());
            mDisplayType = userDefinedField.getString("DisplayType");
            mDisplayTypeView = figureOutDisplayType(mDisplayType);

            //Save the AttributeRule
            mRawAttributeRule = userDefinedField.getJSONObject("AttributeRule");
            // AttributeRuleModel catches its own parse errors, so a partly malformed rule still
            // yields an object rather than ending this constructor early.
            mAttributeRuleModel = new AttributeRuleModel(mRawAttributeRule);

            mValue = userDefinedField.getString("Value");

            System.out.println("VALUE : " + userDefinedField.getString("Value") + " Readonly : " + mReadonlyBoolean + " Hidden : " + mHiddenBoolean);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Returns the view type of the UDF based on the DisplayType Property
    private UDFDisplayTypes figureOutDisplayType(String displayTypeFromServer) {
        String uiTypeLowerCase; //Just to avoid any case sensitive bugs, convert the string to lower case

        // The comparison ignores case: "CheckBox" becomes "checkbox" and yields CHECKBOX.
        // matches() tests the whole string against the argument as a regular expression, and these
        // plain words match only an identical string, so "textbox2" falls through to null.
        if (displayTypeFromServer != null && displayTypeFromServer.length() > 0) {

            uiTypeLowerCase = displayTypeFromServer.toLowerCase();

            if (uiTypeLowerCase.matches("textbox")) {
                return UDFDisplayTypes.TEXTBOX;
            } else if (uiTypeLowerCase.matches("checkbox")) {
                return UDFDisplayTypes.CHECKBOX;
            } else if (uiTypeLowerCase.matches("dropdown")) {
                // The server name "dropdown" maps to SPINNER, and this method never returns
                // RADIOGROUP or TOGGLE.
                return UDFDisplayTypes.SPINNER;
            }
        }
        // Callers of getmDisplayTypeView must handle this null.
        return null;
    }

    /*UDF Attributes Getters*/
    public int getmID() {
        return mID;
    }

    public int getmEntityTypeID() {
        return mEntityTypeID;
    }

    public String getmLabel() {
        return mLabel;
    }

    public String getmDescription() {
        return mDescription;
    }

    public int getmRequireValid() {
        return mRequireValid;
    }

    public int getmRequired() {
        return mRequired;
    }

    public int getmAttributeOwnerID() {
        return mAttributeOwnerID;
    }

    public int getmReadonly() {
        return mReadonly;
    }

    public String getmDefaultValue() {
        return mDefaultValue;
    }

    public int getmHidden() {
        return mHidden;
    }

    public String getmValue() {
        return mValue;
    }

    public String getmDisplayType() {
        return mDisplayType;
    }

    public boolean ismRequireValidBoolean() {
        return mRequireValidBoolean;
    }

    public boolean ismRequiredBoolean() {
        return mRequiredBoolean;
    }

    public boolean ismReadonlyBoolean() {
        return mReadonlyBoolean;
    }

    public boolean ismHiddenBoolean() {
        return mHiddenBoolean;
    }

    public UDFDisplayTypes getmDisplayTypeView() {
        return mDisplayTypeView;
    }

    /**
     * Null if parsing failed before the rule was built.
     */
    public AttributeRuleModel getmAttributeRuleModel() {
        return mAttributeRuleModel;
    }
    /*END of UDF Getters*/

    @Override
    public String toString() {
        return "UDFv2Model{" +
                "mLabel='" + mLabel + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mDisplayType='" + mDisplayType + '\'' +
                ", mRequired='" + mRequiredBoolean + '\'' +
                ", mRequiredValid='" + mRequireValidBoolean + '\'' +
                ", mAttributeRuleModel=" + mAttributeRuleModel +

                '}';
    }

    //Used to avoid calling getmReadonly() == 1 ? true : false and so on
    public static boolean boolFromInt(int flag) {
        // Only exactly 1 is true, so 0, 2 and -1 all give false.
        return flag == 1;
    }

    /*==========================AttributeRuleModel Class - Nested Inside UDFv2Model Class==========================*/


    public class AttributeRuleModel {

        private int mID;
        private String mName;
        private String mRegularExpression;

        private String mValidatorFunction;
        private String mDescription;

        private AttributeRuleOptions[] mOptions; //null when the server returns no options

        /**
         * As an inner class, each rule keeps a reference to the UDFv2Model that created it.
         */
        private AttributeRuleModel(JSONObject rawAttrRule) {

            // As in the outer constructor, the first failing key stops parsing and leaves the rest
            // at their defaults, mOptions included.
            try {
                mID = rawAttrRule.getInt("ID");
                mName = rawAttrRule.getString("Name");
                mRegularExpression = rawAttrRule.getString("RegularExpression");
                mValidatorFunction = rawAttrRule.getString("ValidatorFunction");
                mDescription = rawAttrRule.getString("Description");
                JSONArray jsonArrayRawOptions = rawAttrRule.getJSONArray("Options");


                //Parse the options, if there are any
                if (jsonArrayRawOptions.length() > 0) {
                    mOptions = new AttributeRuleOptions[jsonArrayRawOptions.length()];

                    for (int i = 0; i < jsonArrayRawOptions.length(); i++) {
                        // If an entry is not a JSON object, getJSONObject throws and the outer
                        // catch leaves this slot and every later slot null. Errors inside an entry
                        // are caught by the option constructor instead.
                        mOptions[i] = new AttributeRuleOptions(jsonArrayRawOptions.getJSONObject(i));
                    }
                } else {
                    mOptions = null;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /*AttributeRuleModel Getters*/
        public int getmID() {
            return mID;
        }

        public String getmName() {
            return mName;
        }

        public String getmRegularExpression() {
            return mRegularExpression;
        }

        public String getmValidatorFunction() {
            return mValidatorFunction;
        }

        public String getmDescription() {
            return mDescription;
        }

        public AttributeRuleOptions[] getmOptions() {
            return mOptions;
        }
        /*AttributeRuleModel Getters*/

        /*AttributeRuleModel - mOptions Class*/
        public class AttributeRuleOptions {
            String mValue;
            int mDisplay;
            boolean mDisplayBool;
            int mValid;
            boolean mValidBool;


            private AttributeRuleOptions(JSONObject userDefinedFieldOption) {

                try {
                    mValue = userDefinedFieldOption.getString("Value");
                    mDisplay = userDefinedFieldOption.getInt("Display");
                    // Uses the outer class's static boolFromInt, so a "Display" of 1 gives true
                    // and any other value gives false.
                    mDisplayBool = boolFromInt(getmDisplay());
                    mValid = userDefinedFieldOption.getInt("Valid");
                    mValidBool = boolFromInt(getmValid());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            /*AttributeRuleModel- mOptions Getters*/
            public String getmValue() {
                return mValue;
            }

            public int getmDisplay() {
                return mDisplay;
            }

            public int getmValid() {
                return mValid;
            }

            public boolean ismDisplayBool() {
                return mDisplayBool;
            }

            public boolean ismValidBool() {
                return mValidBool;
            }

            /*AttributeRuleModel- mOptions Getters*/


            @Override
            public String toString() {
                return "{" +
                        "mValid=" + mValid +
                        ", mValue='" + mValue + '\'' +
                        ", mDisplay=" + mDisplay +
                        '}';
            }
        }
        /*AttributeRuleModel - mOptions Class*/

        @Override
        public String toString() {
            // Arrays.toString prints "null" when there are no options.
            return "AttributeRuleModel{" +
                    "mName='" + mName + '\'' +
                    ", mRegularExpression='" + mRegularExpression + '\'' +
                    ", mOptions=" + Arrays.toString(mOptions) +
                    '}';
        }
    }
    /*==========================AttributeRuleModel Class==========================*/

    public enum UDFDisplayTypes {
        /**
         * TEXTBOX, CHECKBOX and SPINNER are the only values figureOutDisplayType yields.
         */
        TEXTBOX, CHECKBOX, RADIOGROUP, SPINNER, TOGGLE
    }

}
