/*
 * Sends a form-encoded POST to one fixed endpoint and turns its Base64-wrapped JSON reply into a
 * JSONObject (enviaDados) or a JSONArray (downloadDados). Both methods start with a connectivity
 * test and then build a time-based token. They wrap the operation name and each field value
 * between two SHA-1 hashes made from that token and the two keys, then Base64-encode everything.
 * The request goes out on a fresh client from newHttpClientInstance. The reply is read in full,
 * the client is released through safeClose, and the text is Base64-decoded and parsed, with
 * request, read and parse failures caught and turned into null.
 */
package com.aldazo.quemquersermilionario.lib.utils;

import android.content.Context;
import android.util.Base64;

import com.aldazo.quemquersermilionario.lib.R;
import com.aldazo.quemquersermilionario.lib.classes.App;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcessoExterno {

	public static final String		LINK_GET_RANKING			= "getRanking";
	public static final String		LINK_GET_RANKING_TEMPO		= "getRankingTempo";
	public static final String		LINK_GET_PERGUNTA			= "getPergunta";
	public static final String		LINK_GET_VERSAO				= "getVersao";
	public static final String		LINK_ENVIA_GCM				= "gcm";
	public static final String		LINK_ENVIA_PERGUNTA			= "enviaPergunta";
	public static final String		LINK_ENVIA_USERNAME			= "enviaUsername";
	public static final String		LINK_ENVIA_ESTATISTICAS		= "enviaEstatisticas";
	public static final String		LINK_ENVIA_STATS_ONLY		= "statsOnly";
	public static final String		LINK_ENVIA_AUTORIZACAO		= "autorizacao";
	public static final String		LINK_ENVIA_REPORT			= "enviaReport";
	public static final String		LINK_LOGIN_FACEBOOK			= "loginFacebook";
	public static final String		LINK_SINCRONIZA				= "sincroniza";
	public static final String		LINK_REDEFINE_PASS			= "redefine";

	/**
	 * Created eagerly when the class loads, and the private constructor stops other code from
	 * creating more.
	 */
	private static AcessoExterno	instance					= new AcessoExterno();
	/** The setting qqm.old.api.url points the client at another server, e.g. a stand-in on this machine. */
	private static final String		LINK_BASE					= "http://www.host.example/app/v5/qqm5.php";

	/**
	 * Both keys go into every hash sent, with KEY before and KEY2 after each wrapped value and
	 * both in the idQQM token, so changing either changes every request.
	 */
	private static final String		KEY			= "YOUR_KEY";
	private static final String		KEY2		= "YOUR_KEY2";

	/**
	 * 2 * 60 * 1000 = 120000 ms, or two minutes, used as both the connect timeout and the socket
	 * read timeout.
	 */
	private static final int		SOCKET_OPERATION_TIMEOUT	= 2 * 60 * 1000;

	private AcessoExterno() {

	}

	public AcessoExterno Instance() {
		return AcessoExterno.instance;
	}

	/*
	 * Methods
	 */

	public static DefaultHttpClient newHttpClientInstance() {
		// Each call builds a separate client with its own connection manager, and the caller must
		// release it with safeClose. ISO-8859-1 matches the charset that UrlEncodedFormEntity uses
		// when it is built without one, as it is below.
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion( params, HttpVersion.HTTP_1_1 );
		HttpProtocolParams.setContentCharset( params, "ISO-8859-1" );
		HttpProtocolParams.setUseExpectContinue( params, true );
		HttpConnectionParams.setStaleCheckingEnabled( params, false );
		HttpConnectionParams.setConnectionTimeout( params, AcessoExterno.SOCKET_OPERATION_TIMEOUT );
		HttpConnectionParams.setSoTimeout( params, AcessoExterno.SOCKET_OPERATION_TIMEOUT );
		HttpConnectionParams.setSocketBufferSize( params, 8192 );

		// Create and initialize scheme registry
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register( new Scheme( "http", PlainSocketFactory.getSocketFactory(), 80 ) );
		schReg.register( new Scheme( "https", SSLSocketFactory.getSocketFactory(), 443 ) );

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager( params, schReg );

		DefaultHttpClient client = new DefaultHttpClient( conMgr, params );

		return client;
	}

	/**
	 * Shuts down the client's connection manager, which closes its connections, and then consumes
	 * the entity. Null arguments are skipped and errors from consuming are swallowed, so
	 * enviaDados can call it more than once on the same pair.
	 */
	public static void safeClose( HttpClient httpClient, HttpEntity entity ) {
		if( httpClient != null && httpClient.getConnectionManager() != null ) {
			httpClient.getConnectionManager().shutdown();
		}

		if( entity != null ) {
			try {
				entity.consumeContent();
			} catch( Exception exception ) {
			}
		}
	}

	/**
	 * When data is given, data[0] must hold field names and data[1] the values at the same
	 * positions. A lone array or a shorter value array throws inside the try, which ends in a null
	 * result.
	 */
	public static JSONObject enviaDados( Context context, String metodo, String[]... data ) {
		JSONObject returnObj = null;
		DefaultHttpClient httpclient = null;
		HttpEntity entity = null;

		if( TestConnection.test() ) {
			InputStream is = null;
			String result = "";

			// Milliseconds times 2.3, divided by 1000 and rounded up, so 1000 ms gives 2.3 and
			// then "3". One value is shared by every hash in the request and is also sent as
			// stats_id.
			String date = String.valueOf( (long) Math.ceil( System.currentTimeMillis() * 2.3 / 1000 ) );
			// The idQQM token changes whenever the time token or the app language changes.
			String keyStr = date + AcessoExterno.KEY + "qqm_" + App.Companion.getMyString( R.string.language ) + AcessoExterno.KEY2 + date;
			keyStr = Utils.sha1Hash( keyStr );

			try {
				httpclient = newHttpClientInstance();
				HttpPost httppost = new HttpPost( System.getProperty( "qqm.old.api.url", AcessoExterno.LINK_BASE ) );
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				if( data != null && data.length > 0 ) {
					String[] campos = data[0];
					String[] valores = data[1];
					for( int i = 0; i < campos.length; i++ ) {
						// Each value becomes Base64 of the UTF-8 bytes of sha1(date+KEY+date) +
						// value + sha1(date+KEY2+date). Only this method first writes spaces in
						// the value as %20.
						nameValuePairs.add( new BasicNameValuePair( campos[i],
								Base64.encodeToString( (Utils.sha1Hash( date + AcessoExterno.KEY + date ) + valores[i].replace( " ", "%20" ) + Utils
										.sha1Hash( date + AcessoExterno.KEY2 + date )).getBytes( "UTF-8" ), Base64.DEFAULT ) ) );
					}
				}

				// The operation name goes in field m, wrapped between the same two hashes.
				nameValuePairs.add( new BasicNameValuePair( "m", Base64.encodeToString( (Utils.sha1Hash( date
						+ AcessoExterno.KEY + date )
						+ metodo + Utils.sha1Hash( date + AcessoExterno.KEY2 + date )).getBytes( "UTF-8" ), Base64.DEFAULT ) ) );
				nameValuePairs.add( new BasicNameValuePair( "l", Base64.encodeToString( App.Companion.getMyString( R.string.language ).getBytes(
						"UTF-8" ), Base64.DEFAULT ) ) );
				nameValuePairs.add( new BasicNameValuePair( "idQQM", Base64.encodeToString( keyStr.getBytes( "UTF-8" ),
						Base64.DEFAULT ) ) );
				nameValuePairs.add( new BasicNameValuePair( "stats_id", Base64.encodeToString( date.getBytes( "UTF-8" ),
						Base64.DEFAULT ) ) );
				httppost.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );
				httppost.setHeader( "User-Agent", "qqm_" + App.Companion.getMyString( R.string.language ) );
				HttpResponse response = httpclient.execute( httppost );
				entity = response.getEntity();
				is = entity.getContent();
			} catch( Exception e ) {
				e.printStackTrace();
			}

			// Convert response to string
			try {
				// Reads the reply as ISO-8859-1 lines and re-adds a \n after each one. If the
				// request failed, is is still null, this throws, result stays empty and the parse
				// below fails, giving null.
				BufferedReader reader = new BufferedReader( new InputStreamReader( is, "iso-8859-1" ), 8 );
				StringBuilder sb = new StringBuilder();
				String line = null;
				while( (line = reader.readLine()) != null ) {
					sb.append( line + "\n" );
				}
				is.close();
				result = sb.toString();

			} catch( Exception exception ) {
			}

			// parse json data
			try {
				// The whole body is already in result, so the client is released before parsing.
				// The body is Base64 text whose decoded bytes are UTF-8 JSON.
				safeClose( httpclient, entity );
				try {
					returnObj = new JSONObject( new String( Base64.decode( result, Base64.DEFAULT ), "UTF-8" ) );
				} catch( UnsupportedEncodingException e ) {
				} catch( JSONException e ) {
					if( e != null ) {
						e.printStackTrace();
					}
					returnObj = null;
					safeClose( httpclient, entity );
				}

			} catch( Exception exception ) {
				exception.printStackTrace();
			}
		}

		// Runs on every path, including a failed connectivity test where both arguments are still
		// null.
		safeClose( httpclient, entity );

		return returnObj;
	}

	/**
	 * Sends the same request as enviaDados but without the %20 step, and expects a JSON array. Any
	 * send or read failure releases the client and returns null at once.
	 */
	public static JSONArray downloadDados( Context context, String metodo, String[]... data ) {
		JSONArray returnObj = null;
		DefaultHttpClient httpclient = null;
		HttpEntity entity = null;

		if( TestConnection.test() ) {
			InputStream is = null;
			String result = "";

			String date = String.valueOf( (long) Math.ceil( System.currentTimeMillis() * 2.3 / 1000 ) );
			String keyStr = date + AcessoExterno.KEY + "qqm_" + App.Companion.getMyString( R.string.language ) + AcessoExterno.KEY2 + date;
			keyStr = Utils.sha1Hash( keyStr );

			try {
				httpclient = newHttpClientInstance();
				HttpPost httppost = new HttpPost( System.getProperty( "qqm.old.api.url", AcessoExterno.LINK_BASE ) );
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				if( data != null && data.length > 0 ) {
					String[] campos = data[0];
					String[] valores = data[1];
					for( int i = 0; i < campos.length; i++ ) {
						nameValuePairs.add( new BasicNameValuePair( campos[i],
								Base64.encodeToString( (Utils.sha1Hash( date + AcessoExterno.KEY + date ) + valores[i] + Utils
										.sha1Hash( date + AcessoExterno.KEY2 + date )).getBytes( "UTF-8" ), Base64.DEFAULT ) ) );
					}
				}

				nameValuePairs.add( new BasicNameValuePair( "m", Base64.encodeToString( (Utils.sha1Hash( date
						+ AcessoExterno.KEY + date )
						+ metodo + Utils.sha1Hash( date + AcessoExterno.KEY2 + date )).getBytes( "UTF-8" ), Base64.DEFAULT ) ) );
				nameValuePairs.add( new BasicNameValuePair( "l", Base64.encodeToString( App.Companion.getMyString( R.string.language ).getBytes(
						"UTF-8" ), Base64.DEFAULT ) ) );
				nameValuePairs.add( new BasicNameValuePair( "idQQM", Base64.encodeToString( keyStr.getBytes( "UTF-8" ),
						Base64.DEFAULT ) ) );
				nameValuePairs.add( new BasicNameValuePair( "stats_id", Base64.encodeToString( date.getBytes( "UTF-8" ),
						Base64.DEFAULT ) ) );
				httppost.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );
				httppost.setHeader( "User-Agent", "qqm_" + App.Companion.getMyString( R.string.language ) );
				HttpResponse response = httpclient.execute( httppost );
				entity = response.getEntity();
				is = entity.getContent();
			} catch( Exception e ) {
				e.printStackTrace();
				safeClose( httpclient, entity );
				return null;
			}

			// Convert response to string
			try {
				BufferedReader reader = new BufferedReader( new InputStreamReader( is, "iso-8859-1" ), 8 );
				StringBuilder sb = new StringBuilder();
				String line = null;
				while( (line = reader.readLine()) != null ) {
					sb.append( line + "\n" );
				}
				is.close();
				result = sb.toString();

			} catch( Exception e ) {
				e.printStackTrace();
				safeClose( httpclient, entity );
				return null;
			}

			// parse json data
			try {
				safeClose( httpclient, entity );
				try {
					// A JSONException here falls to the outer catch, which releases the client and
					// returns null.
					returnObj = new JSONArray( new String( Base64.decode( result, Base64.DEFAULT ), "UTF-8" ) );
				} catch( UnsupportedEncodingException e ) {
				}

			} catch( Exception e ) {
				e.printStackTrace();
				safeClose( httpclient, entity );
				return null;
			}
		}

		// Still null when TestConnection.test() is false.
		return returnObj;
	}

}
