/*
 * Makes HTTPS connections on older Android accept a chain that ends either at a system root or at
 * one bundled root. It does this by replacing the process-wide default socket factory of
 * HttpsURLConnection, which connections created after install pick up.
 */
package elrino.devicemanager.util;

import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import elrino.devicemanager.R;

/**
 * Adds the bundled ISRG Root X1 to the TLS trust chain on API levels below 25.
 *
 * On those versions, install() combines the system trust store with the
 * bundled ISRG Root X1 (from R.raw.isrg_root_x1) and installs the result as the
 * default SSLSocketFactory for HttpsURLConnection. On API 25+ it does nothing.
 */
public class LegacyTrustAnchors {

	public static void install(Context context) {
		if (Build.VERSION.SDK_INT >= 25) return;

		try {
			// Passing a null KeyStore to TrustManagerFactory.init loads the platform's default
			// trust store.
			X509TrustManager systemTm = trustManagerFor(null);
			X509TrustManager bundledTm = trustManagerFor(bundledKeyStore(context));
			// If either factory yields no X509TrustManager, the default socket factory is left
			// unchanged.
			if (systemTm == null || bundledTm == null) return;

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[]{new CombinedTrustManager(systemTm, bundledTm)}, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
			// Any failure is only logged, and HTTPS keeps using the platform default trust.
			ErrorLogger.print("LegacyTrustAnchors: install failed", e);
		}
	}

	private static X509TrustManager trustManagerFor(KeyStore keyStore) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
		}
		return null;
	}

	private static KeyStore bundledKeyStore(Context context) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) creates an empty keystore before the single certificate entry is added.
		ks.load(null, null);
		InputStream in = context.getResources().openRawResource(R.raw.isrg_root_x1);
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			ks.setCertificateEntry("isrg_root_x1", cert);
		} finally {
			in.close();
		}
		return ks;
	}

	/**
	 * Accepts a server chain if either the system store or the bundled root trusts it.
	 */
	private static class CombinedTrustManager implements X509TrustManager {
		private final X509TrustManager systemTm;
		private final X509TrustManager bundledTm;

		CombinedTrustManager(X509TrustManager systemTm, X509TrustManager bundledTm) {
			this.systemTm = systemTm;
			this.bundledTm = bundledTm;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The system store is asked first. Only when it rejects the chain is the bundled root
			// tried, and the bundled manager's exception is the one passed to the caller.
			try {
				systemTm.checkServerTrusted(chain, authType);
			} catch (CertificateException systemFailure) {
				bundledTm.checkServerTrusted(chain, authType);
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Client certificates are checked against the system store only.
			systemTm.checkClientTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// The accepted issuers are the union of both managers' issuers.
			List<X509Certificate> issuers = new ArrayList<>();
			issuers.addAll(Arrays.asList(systemTm.getAcceptedIssuers()));
			issuers.addAll(Arrays.asList(bundledTm.getAcceptedIssuers()));
			return issuers.toArray(new X509Certificate[issuers.size()]);
		}
	}
}
