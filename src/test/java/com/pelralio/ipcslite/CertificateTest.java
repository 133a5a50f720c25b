/*
 * Runs sign-in against a server on HTTPS whose self-signed certificate is made afresh for each
 * test, to check how the app handles a certificate it does not know. startServer overrides the
 * AppHost hook, so the certificate exists before any test method and is kept in cert for comparing
 * with what the app shows and stores. One test accepts the certificate in the dialog and signs in
 * with a second press; the other leaves an empty keystore file, and no sign-in happens and no
 * request reaches the server.
 */
package com.pelralio.ipcslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.pelralio.ipcslite.services.IPCSService;
import com.pelralio.ipcslite.utils.KeyStoreManager;

import ipcsserver.IPCSServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CertificateTest extends AppHost {

	/**
	 * Set by startServer before each test, then matched against the dialog text and the app's
	 * keystore.
	 */
	private X509Certificate cert;

	/** The server on HTTPS with a self-signed certificate; the device provides BKS keystores. */
	@SuppressWarnings("deprecation")
	@Override
	protected IPCSServer startServer() throws Exception {
		// Registered so that generate can sign with the "BC" provider below.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Principal name = new X500Principal("CN=IPCS test server, O=Pelralio");
		X509V3CertificateGenerator builder = new X509V3CertificateGenerator();
		builder.setSerialNumber(BigInteger.ONE);
		builder.setIssuerDN(name);
		builder.setSubjectDN(name);
		// Valid from one day before now to one day after (86,400,000 ms is 24 h), so small clock
		// differences cannot make it not yet valid or expired.
		builder.setNotBefore(new Date(System.currentTimeMillis() - 86_400_000L));
		builder.setNotAfter(new Date(System.currentTimeMillis() + 86_400_000L));
		builder.setPublicKey(pair.getPublic());
		builder.setSignatureAlgorithm("SHA256withRSA");
		// An IP subject alternative name lets hostname checks match a connection to 127.0.0.1.
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		cert = builder.generate(pair.getPrivate(), "BC");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty in-memory keystore; without it setKeyEntry throws.
		keys.load(null, null);
		keys.setKeyEntry("server", pair.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The password must match the one the key entry was stored with, or the key cannot be
		// recovered.
		kmf.init(keys, "pw".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// The server only presents its own key, so trust managers and randomness are left to the
		// defaults.
		context.init(kmf.getKeyManagers(), null, null);
		return new IPCSServer().start(context);
	}

	@Test
	public void newCertificateAcceptedIsTrustedNextTime() throws Exception {
		LoginView login = enterLogin(launch(), USER, PASSWORD, KEY);
		// Each round starts whatever service or screen the app asked for; the wait ends when the
		// certificate dialog is up and the service's tempAccount is empty again.
		waitFor(() -> {
			startPending();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && "New certificate".equals(shadowOf(d).getTitle().toString()) && IPCSService.tempAccount.isEmpty();
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getName returns the subject in RFC 2253 form, which the dialog must show exactly.
		assertEquals(cert.getSubjectX500Principal().getName(), shadowOf(dialog).getMessage().toString());
		assertTrue(requestsTo(IPCSServer.REGISTRATION_PATH).isEmpty());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Accepting the dialog stores the certificate, so the keystore now has an alias for it.
		assertNotNull(KeyStoreManager.getKeyStore(app).getCertificateAlias(cert));

		// The same login screen is used again; with the certificate stored, the second try reaches
		// the event list.
		login.findViewById(R.id.loginButton).performClick();
		awaitActivity(EventView.class);
		assertEquals(USER, IPCSService.account);
		assertTrue(server.url().startsWith("https:"));
	}

	@Test
	public void unreadableKeystoreTrustsNoUnknownCertificate() throws Exception {
		// a keystore file left empty, as a write cut short leaves it
		Files.write(new File(app.getFilesDir(), "keystore.bks").toPath(), new byte[0]);
		enterLogin(launch(), USER, PASSWORD, KEY);
		waitFor(() -> {
			startPending();
			return IPCSService.tempAccount.isEmpty();
		});
		assertTrue(IPCSService.account.isEmpty());
		// Not even registration was attempted.
		assertTrue(server.requests.isEmpty());
	}
}
