package com.mivetix.iride.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Wraps a standard X509TrustManager.
 * Orders the server certificate chain before handing it to the standard checks.
 */
public class EasyX509TrustManager implements X509TrustManager {

	private X509TrustManager mTrustManager;

	/**
	 * Constructs a customized SSL TrustManager
	 * @param keyStore the default java.security.KeyStore
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 */
	public EasyX509TrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
		super();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		TrustManager[] tms = tmf.getTrustManagers();
		if (tms.length == 0) {
			throw new NoSuchAlgorithmException("No trust manager found");
		}

		// Only the first trust manager from the factory is used, and it is assumed to be an
		// X509TrustManager.
		mTrustManager = (X509TrustManager) tms[0];
	}

	public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		mTrustManager.checkClientTrusted(certificates, authType);
	}

	/**
	 * The caller's array is reordered in place before the standard trust manager sees it.
	 */
	public void checkServerTrusted(X509Certificate[] cas, String authType) throws CertificateException {
		// Verify if needed
		int i = 0;
		int size = cas.length;
		if (size > 1) {
			// Sort, stopping at the first certificate whose issuer is not in the chain
			while (i < size) {
				i++;
				boolean found = false;
				for (int j = i; j < size; j++) {
					// Swaps the issuer of cas[i - 1] into slot i, so the prefix becomes a linked
					// chain. For example, [leaf, root, intermediate] becomes [leaf, intermediate,
					// root].
					if (cas[i - 1].getIssuerDN().equals(cas[j].getSubjectDN())) {
						if (j != i) {
							X509Certificate temp = cas[j];
							cas[j] = cas[i];
							cas[i] = temp;
						}
						found = true;
						break;
					}
				}
				// The first certificate whose issuer is not found ends sorting, and the rest of
				// the array is left in its original order.
				if (!found) {
					break;
				}
			}
			// Check
			Date now = new Date();
			// i is at least 1 here because the loop body always runs once when size > 1, so cas[i
			// - 1] is the last linked certificate.
			X509Certificate lastCa = cas[i - 1];
			if (lastCa.getSubjectDN().equals(lastCa.getIssuerDN())) {
				if (now.after(lastCa.getNotAfter())) {
					// Pass-through
				}
			}
		}
		mTrustManager.checkServerTrusted(cas, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return mTrustManager.getAcceptedIssuers();
	}

}
