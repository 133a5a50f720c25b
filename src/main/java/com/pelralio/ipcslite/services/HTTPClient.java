/*
 * Runs one HTTP GET or POST per thread against the IPCS server, adding Basic authorization and
 * following up to four 301/302 redirects itself. It posts start, success, timeout or failure
 * callbacks to a RequestListener through a static Handler. All instances share one static
 * DefaultHttpClient, built on first use and rebuilt when IPCSService.baseURL no longer matches the
 * URL it was built for; redirects rewrite that base URL. On https with newer platforms, a server
 * certificate passes if it equals one in the app key store or the platform default trust manager
 * accepts the chain; otherwise it goes to the latest supplied Messenger and the handshake fails.
 */
package com.pelralio.ipcslite.services;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.pelralio.ipcslite.AccountHandler;
import com.pelralio.ipcslite.R;
import com.pelralio.ipcslite.utils.KeyStoreManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HTTPClient extends Thread {

	private static final String TAG = "CertTest";

    private int requestType = 0;
    private final String url;
    private final List<NameValuePair> parameters;
    private final RequestListener listener;

    /**
     * Written on the worker thread and read later by the posted callbacks; statusCode stays 0 when
     * no response arrives.
     */
    private int statusCode;
    private String responseString;

	private final HTTPHandler.RetryParams retryParams;

    /**
     * new Handler() binds to the Looper of the thread that first initializes this class, so every
     * listener callback runs on that thread; class initialization fails on a thread without a
     * Looper.
     */
    private final static Handler handler = new Handler();
    /**
     * Replaced only inside getHttpClient; usedBaseUrl holds the IPCSService.baseURL value that
     * this client was built for.
     */
    private static DefaultHttpClient httpClient = null;
    private static String usedBaseUrl = null;
	/**
	 * Set each time a TrustedSocketFactory is built; while it is null, the fallback check in
	 * checkServerTrusted throws inside its own try and the certificate stays unmatched.
	 */
	private static X509TrustManager mDefaultTrustManager;
	private static KeyStoreManager mKeyStoreManager = new KeyStoreManager();

	private final boolean retriedNoHttp = false;
	/**
	 * Static but set by every constructor, so a rejected certificate goes to the Messenger of the
	 * most recently constructed instance, whichever request hit it.
	 */
	private static Messenger mCertMessenger;
    
    public HTTPClient(int requestType, String url, List<NameValuePair> parameters, HTTPHandler.RetryParams retryParams, RequestListener listener, Messenger certMessenger) {
        this.requestType = requestType;
        this.url = url;
        this.parameters = parameters;
        this.listener = listener;
        this.retryParams = retryParams;
	    mCertMessenger = certMessenger;
    }

    /**
     * Synchronized on the class so only one thread at a time checks and rebuilds the shared
     * client; the Bluetooth check runs on every call, not only when building.
     */
    private static synchronized HttpClient getHttpClient() {
	    Log.d(TAG, "HttpClient.getHttpClient()");
	    checkBluetoothMacAddress();

        // The || short-circuit keeps urlChanged from running before the first build, while
        // usedBaseUrl is still null.
        if(httpClient == null || urlChanged()) {
            // Create and initialize HTTP parameters
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf-8");
            HttpProtocolParams.setUseExpectContinue(params, false);

            // Timeout in milliseconds until a connection is established
            int timeoutConnection = 5000;
            HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);

            // Socket timeout in milliseconds while waiting for data
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(params, timeoutSocket);

            SchemeRegistry registry = new SchemeRegistry();
            // Recorded before the scheme is chosen from the same value, so urlChanged compares
            // against exactly the URL this client serves.
            usedBaseUrl = IPCSService.baseURL;

		    // Only one scheme is registered, picked from the base URL prefix: a client built for
		    // an http base cannot open https URLs, and the reverse, until a base URL change
		    // rebuilds it.
		    if(IPCSService.baseURL.startsWith("http:")) {
			    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    } else {
			    if(IPCSService.newerThanGingerbread) {
				    try {
					    KeyStoreManager mKeyStoreManager = new KeyStoreManager();
					    KeyStore mKeyStore = mKeyStoreManager.getKeyStore(IPCSService.context);

					    registry.register(new Scheme("https", new TrustedSocketFactory(mKeyStore), 443));
				    } catch (Exception e) {
					    // Any failure loading the key store or building the factory falls back to
					    // the library's default https factory, which checks certificates against
					    // the platform trust store.
					    Log.e(TAG, "Error", e);
					    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				    }
			    } else {
				    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			    }
		    }

			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
            httpClient = new DefaultHttpClient(manager, params);

            HttpRequestRetryHandler httpRequestRetryHandler = new HttpRequestRetryHandler() {
                public boolean retryRequest( IOException exception, int executionCount, HttpContext context) {
                    // executionCount is 1 after the first failed attempt, so a request is executed
                    // at most seven times.
                    if(executionCount >= 7) {
                        // Do not retry if over max retry count
                        return false;
                    }
                    if(exception instanceof UnknownHostException ) {
                        // Unknown host
                        return false;
                    }
                    if(exception instanceof NoHttpResponseException) {
                        exception.printStackTrace();
                        // Retry if the server dropped connection on us
                        if(executionCount <= 1) try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
                        return true;
                    }
                    if(exception instanceof SocketTimeoutException) {
                        // Retry if the server timed out, unless a POST may already have reached it
                        return !(context.getAttribute(ExecutionContext.HTTP_REQUEST) instanceof HttpEntityEnclosingRequest);
                    }
                    if(exception instanceof ClientProtocolException) {
                        // Retry on protocol errors, unless a POST may already have reached the server
                        return !(context.getAttribute(ExecutionContext.HTTP_REQUEST) instanceof HttpEntityEnclosingRequest);
                    }

                    HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
                    boolean idempotent = (!(request instanceof HttpEntityEnclosingRequest));
                    if(idempotent) return true;
                    return false;
                }
            };
            httpClient.setHttpRequestRetryHandler(httpRequestRetryHandler);

            // With automatic redirects turned off, 301 and 302 responses come back to run(), which
            // follows them itself and updates the base URL.
            httpClient.setRedirectHandler(new RedirectHandler() {
                public boolean isRedirectRequested(HttpResponse response, HttpContext context) { return false; }
                public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException { return null; }
            });
        }
        return httpClient;
    }

    /**
     * Needs a client to have been built first; before that usedBaseUrl is null and this call
     * throws NullPointerException.
     */
    public static boolean urlChanged() {	    
        return !usedBaseUrl.equals(IPCSService.baseURL);
    }

    
	@Override
	public void run() {
		// Notify start
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestStarted(requestType, url, parameters);
			}
		});

		HttpRequestBase request;
		if(requestType == Request.POST) {
			request = new HttpPost(url);
			// With null parameters the POST has no body and, because the header is set inside this
			// block, no Authorization header either.
			if(parameters != null) try {
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
				formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
				formEntity.setContentEncoding(new BasicHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"));		    
				((HttpPost) request).setEntity(formEntity);
				String s = null;

				// The temporary credentials win only when both are non-empty; for example, a
				// temporary account with an empty temporary password falls back to the stored
				// account and password.
				if(IPCSService.tempAccount.length() > 0 && IPCSService.tempPassword.length() > 0) {
					s = IPCSService.tempAccount + ":" + IPCSService.tempPassword;
				} else {
					s = IPCSService.account + ":" + IPCSService.password;
				}

				request.setHeader("Authorization", "Basic " + Base64.encodeToString(s.getBytes(), Base64.NO_WRAP));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			request = new HttpGet(url);
			try {
				String s = null;

				if(IPCSService.tempAccount.length() > 0 && IPCSService.tempPassword.length() > 0) {
					s = IPCSService.tempAccount + ":" + IPCSService.tempPassword;
				} else {
					s = IPCSService.account + ":" + IPCSService.password;
				}

				request.setHeader("Authorization", "Basic " + Base64.encodeToString(s.getBytes(), Base64.NO_WRAP));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Reset before the call so the failure path sees 0 and an empty body when the request
		// fails before any response.
		responseString = "";
		statusCode = 0;
		try {
			HttpResponse response = go(request);
			statusCode = getStatusCode(response);
			responseString = getResult(response);
			Log.d("HTTPClient", "HTTPClient:run() go() returned status=" + statusCode + " response=" + responseString);

			// Take care of redirects
			for(int redirects = 0; (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) && redirects < 4; redirects++) {
				// The first Location header is used; if there is none, the empty array throws and
				// the failure callback is called.
				String newURL = response.getHeaders("Location")[0].getValue();
				request.setURI(new URI(newURL));
				// Also set IPCS server base URL so following connections will go to correct server
				String[] splitArray = newURL.split("/");
				if(splitArray.length >= 3) {
					IPCSService.baseURL = splitArray[0] + "//" + splitArray[2];
				}
				response = go(request);
				statusCode = getStatusCode(response);
				responseString = getResult(response);
			}

			if(statusCode < 400) {
				// Notify success
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onRequestComplete(requestType, url, statusCode, responseString, parameters);
					}
				});
			} else {
				// Thrown into this method's own catch so a 4xx or 5xx reaches onRequestFailed with
				// its status and body already set.
				throw new HttpException();
			}

		} catch (ConnectTimeoutException e) {

			// HTTP connection timeout
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onRequestTimeout(requestType, url, 0, parameters, retryParams);
				}
			});
		} catch (Exception e) {
			// Notify failure
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The body is prefixed only when it is present and non-empty; getResult
					// returns null for a response without an entity.
					String errorString;
					if(responseString == null) {
						errorString = e.toString();
					} else if(responseString.length() > 0) {
						errorString = responseString + ": " + e.toString();
					} else {
						errorString = e.toString();
					}
					listener.onRequestFailed(requestType, url, statusCode, errorString, parameters, retryParams);
				}
			});
		}
	}


	private HttpResponse go(HttpRequestBase request) throws ClientProtocolException, IOException {
	    return getHttpClient().execute(request);
	}
	
	private static int getStatusCode(HttpResponse response) {
		return response.getStatusLine().getStatusCode();
	}

	private static String getResult(HttpResponse response) throws ParseException, IOException {
		HttpEntity entity = response.getEntity();
		return entity != null ? EntityUtils.toString(entity) : null;
	}
	
	
    /**
     * Builds a strict-hostname factory from the bundled key store; a failed load is ignored, while
     * other errors, including one from closing the stream, become an AssertionError.
     */
    private static SSLSocketFactory newSslSocketFactory() {
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = IPCSService.context.getResources().openRawResource(R.raw.store);
            try {
                trusted.load(in, "salakala".toCharArray());
            } catch (Exception e) {
            } finally {
                in.close();
            }
            SSLSocketFactory result = new SSLSocketFactory(trusted);
            result.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return result;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
	


	/**
	 * Reads the adapter address only while the stored value is empty and the BLUETOOTH permission
	 * is granted, and saves it through AccountHandler once found; a missing permission or any
	 * exception clears the stored value.
	 */
	private static void checkBluetoothMacAddress() {
		if(checkBluetoothPermission()) {
			if(IPCSService.bluetoothMacAddress.length() == 0) {
				try {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

					if(bluetoothAdapter != null) {
						if (bluetoothAdapter.isEnabled()) {
							IPCSService.bluetoothMacAddress = BluetoothAdapter.getDefaultAdapter().getAddress().toString();
							if (IPCSService.bluetoothMacAddress == null) IPCSService.bluetoothMacAddress = "";
						}
						if (IPCSService.bluetoothMacAddress.length() > 0) {
							IPCSService.bluetoothMacAddress = bluetoothAdapter.getAddress();
							AccountHandler.instance().saveBluetoothMacAddress();
						}
					}
			    } catch (Exception e) {
                    IPCSService.bluetoothMacAddress = "";
			    }
			}
		} else {
			IPCSService.bluetoothMacAddress = "";
		}
	}
	
	public static boolean checkBluetoothPermission() {
		String permission = "android.permission.BLUETOOTH";
		int res = IPCSService.context.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);      
	}


	/**
	 * Both createSocket overloads bypass the parent's socket factory and use mSslContext, whose
	 * only trust manager is KeyStoreTrustManager.
	 */
	private static class TrustedSocketFactory extends SSLSocketFactory {

		private SSLContext mSslContext = SSLContext.getInstance("TLS");

		public TrustedSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			Log.d(TAG, "TrustedSocketFactory constructor; calling init()");

            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
				KeyStore ks = KeyStore.getInstance("BKS");
				InputStream in = IPCSService.context.getResources().openRawResource(R.raw.store);
				ks.load(in, "salakala".toCharArray());
                // A null KeyStore makes the factory use the platform default trust store; its
                // first manager is kept as the fallback for certificates that are not in the app
                // key store.
                tmf.init((KeyStore) null);
                mDefaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            } catch (Exception e) {
                Log.w("CertInfo", "Unable to load keystore!");
            }

			mSslContext.init(null, new TrustManager[] { new KeyStoreTrustManager() }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
								   boolean autoClose) throws IOException,
				UnknownHostException {
			return mSslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return mSslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * checkClientTrusted only logs and so never rejects; checkServerTrusted accepts a chain only
	 * if its first certificate equals a stored one or the default trust manager accepts it.
	 */
	private static class KeyStoreTrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			Log.d(TAG, "TrustedSocketFactory.checkClientTrusted()");
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			Log.d(TAG, "TrustedSocketFactory.checkServerTrusted()");
            Log.d(TAG, "-- authType: " + authType + " --------------------");
            for (X509Certificate cert : chain) {
                Log.d(TAG, "Name: " + cert.getSubjectDN().getName());
            }
            Log.d(TAG, "------------------------------------");

			// Index 0 is the server's own certificate; only it is compared, by exact equality,
			// with the stored certificates.
			X509Certificate peerCert = chain[0];

			boolean matchFound = false;

			try  {
                KeyStore ks = mKeyStoreManager.getKeyStore(IPCSService.context);

				// matchFound is overwritten for each alias and the loop stops at the first equal
				// certificate; an alias without a certificate gives null here, which throws into
				// the outer catch.
				for (Enumeration aliases = ks.aliases() ; aliases.hasMoreElements() ; ) {
					String alias = (String) aliases.nextElement();
					X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
					matchFound = cert.equals(peerCert);
					if (matchFound) {
						Log.d("CertInfo", "**** Match found from keystore!");
						break;
					}
				}

                if (matchFound == true) {
						Log.d("CertInfo", "**** Issuer DN: " + peerCert.getIssuerDN().getName() );
						Log.d("CertInfo", "**** Subject DN: " + peerCert.getSubjectDN().getName());
                } else {

					Log.d("CertInfo", "Certificate for \"" + usedBaseUrl +"\" not found! Let's try using mDefaultTrustManager.");
					try {
						mDefaultTrustManager.checkServerTrusted(chain, authType);
						matchFound = true;
						Log.d("CertInfo", "Certificate VERIFIED using default trust manager! Bailing out.");
					} catch (Exception ex) {
						Log.d("CertInfo", "Certificate NOT verified using default trust manager!", ex);
					}
				}
		} catch (Exception e) {
            // Any key store error leaves matchFound false, so the rejection below follows.
            Log.e(TAG, "Exception with local keystore", e);
        }

            // On rejection the peer certificate goes out as Message.obj with what 0, then the
            // CertificateException aborts the handshake and run() reports a failure.
            if (!matchFound) {
                if (mCertMessenger != null) try {
                    mCertMessenger.send(Message.obtain(null, 0, peerCert));
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to pass the certificate on", e);
                }
                throw new CertificateException();
            }
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			Log.d(TAG, "TrustedSocketFactory.getAcceptedIssuers()");
			return null;
		}
	}

	public static class Request {
	    public static final int GET = 0;
	    public static final int POST = 1;
	}

}
