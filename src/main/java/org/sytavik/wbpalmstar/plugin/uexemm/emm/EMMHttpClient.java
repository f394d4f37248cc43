/*
 * Sends HTTP requests for the plugin and returns the response body only when the status is 200,
 * with null or false otherwise. The four POST helpers and two GET helpers that take a widget share
 * one path: take a client from getSSLHttpClient, add an Accept header, the WebView cookie stored
 * for the URL and a per-request verify header, execute, then abort the request and shut the
 * client's connection manager down in finally. Which client getSSLHttpClient builds depends on the
 * settings stored by setCertificate, so that call must come before requests that need the
 * certificate. Every client it returns is also kept in a shared list that close shuts down.
 * isNetWork and downloadImage build their own clients and send neither cookie nor verify header.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsConstants;
import org.sytavik.wbpalmstar.plugin.uexemm.certificates.Http;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMHttpClient implements EMMConsts {
	
	/**
	 * Read by getSSLHttpClient on each call; when true, the client is built from mPassWord and
	 * mPath, so all three are set together through setCertificate.
	 */
	public static boolean mIsCertificate =false;//证书
	private static String mPassWord = null;//密码
	private static String mPath =null;//证书路径

	/**
	 * Holds every client returned by getSSLHttpClient until close empties it; both methods are
	 * synchronized on the class, so the list is not changed while close iterates it.
	 */
	private static List<HttpClient> httpClients=new ArrayList<HttpClient>();
	
	/**
	 * The verify code is computed from the widget data and the current time in milliseconds as a
	 * decimal string, so each request carries a code for the moment it was built.
	 */
	public static void addAppVerifyHeader(HttpRequest request, WWidgetData widgetData){
		String time = System.currentTimeMillis()+"";
		String verifyCode = EMMUtility.getAppVerifyCode(widgetData, time);
		request.addHeader("varifyApp", verifyCode);
	}

	/**
	 * Posts the string as a raw byte body. Null means a non-200 status or any exception, including
	 * a null data string; the caller cannot tell these apart.
	 */
	public static String sendPostData(String data, String url, Context context, WWidgetData widgetData) {
		
		EMMUtility.log("url = "+url);
		HttpPost post = new HttpPost(url);
		HttpClient httpsClient = getSSLHttpClient(context);
		EMMUtility.log("data == " +data);
		HttpEntity entity;
		post.setHeader("Accept", "*/*");
		String cookie = getCookie(url);
		if(cookie!=null){
			post.addHeader("Cookie", cookie);
		}
		addAppVerifyHeader(post,widgetData);
		try {
			// getBytes without an argument encodes with the platform default charset.
			entity = new ByteArrayEntity(data.getBytes());
			post.setEntity(entity);
			HttpResponse response = httpsClient.execute(post);
			int responesCode = response.getStatusLine().getStatusCode();
			BDebug.d("debug", "responesCode == " + responesCode);
			EMMUtility.log("responesCode == " + responesCode);
			if (responesCode == HttpStatus.SC_OK) {
				String res = EntityUtils.toString(response.getEntity());
				EMMUtility.log("res == "+res);
				return res;
			} else {
				String res = EntityUtils.toString(response.getEntity());
				System.out.println(res);
				return null;
			}
			
		} catch (Exception e) {
			EMMUtility.log("Exception == "+e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			// Abort runs after the body was already read into a string, so it only releases the
			// connection; shutting the manager down leaves this client unusable, which is why each
			// call asks for a new one.
			if(post!=null){
				post.abort();
			}
			if (httpsClient != null) {
				httpsClient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Builds a multipart body from the text pairs plus one file part per map entry, where each key
	 * is the part name and each value a file path. data must not be null; a null fileMap sends
	 * only text parts.
	 */
	public static String sendPostWithFile(String url,List<NameValuePair> data,Map<String,String> fileMap,
			Context context, WWidgetData widgetData) {
		HttpPost post = new HttpPost(url);
		HttpClient httpsClient = getSSLHttpClient(context);
		post.setHeader("Accept", "*/*");
		String cookie = getCookie(url);
		if(cookie!=null){
			post.addHeader("Cookie", cookie);
		}
		addAppVerifyHeader(post,widgetData);
		try {
			MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE); // 文件传输
			for (int i = 0; i < data.size(); i++) {    
		        mpEntity.addPart(data.get(i).getName(), new StringBody(data.get(i).getValue(),Charset.forName("UTF-8")));    
		    }  	
			if(fileMap!=null){
				Iterator<Entry<String, String>> it = fileMap.entrySet().iterator();
				while(it.hasNext()){
					Entry<String, String> entry = it.next();
					// The file is not read here; FileBody streams it during execute, so a missing
					// or unreadable path surfaces as an exception there and the method returns
					// null.
					File tempFile = new File(entry.getValue());
					mpEntity.addPart(entry.getKey(), new FileBody(tempFile));
				}
			}
			post.setEntity(mpEntity);
			HttpResponse response = httpsClient.execute(post);
			int responesCode = response.getStatusLine().getStatusCode();
			BDebug.d("debug", "responesCode == " + responesCode);
			if (responesCode == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity());
			} else {
				return null;
			}

		}  catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		}  catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if(post!=null){
				post.abort();
			}
			if (httpsClient != null) {
				httpsClient.getConnectionManager().shutdown();
			}
		}

	}
	
	/**
	 * Sends the pairs as an application/x-www-form-urlencoded body in UTF-8; for example pairs a=1
	 * and b="x y" become a=1&b=x+y.
	 */
	public static String sendPostDataByNameValuePair(String url,List<NameValuePair> data, Context context, WWidgetData widgetData) {
		EMMUtility.log(url);
		HttpPost post = new HttpPost(url);
		HttpClient httpsClient = getSSLHttpClient(context);
		HttpEntity entity;
		post.setHeader("Accept", "*/*");
		String cookie = getCookie(url);
		if(cookie!=null){
			post.addHeader("Cookie", cookie);
		}
		addAppVerifyHeader(post,widgetData);
		try {

			// Only the names of the form fields and headers are logged; their values may be
			// passwords, the Cookie or the verify code.
			for(NameValuePair nameValuePair:data) {
				EMMUtility.log(nameValuePair.getName());
			}
			entity = new UrlEncodedFormEntity(data, "UTF-8");
			post.setEntity(entity);

			Header[] headers = post.getAllHeaders();
			for(Header header:headers) {
				EMMUtility.log(header.getName());
			}

			HttpResponse response = httpsClient.execute(post);
			int responesCode = response.getStatusLine().getStatusCode();
			BDebug.d("debug", "responesCode == " + responesCode);
			EMMUtility.log("responesCode ==" + responesCode);
			if (responesCode == HttpStatus.SC_OK) {
				String res = EntityUtils.toString(response.getEntity());
				EMMUtility.log("res ==" + res);
				return res;
			} else {
				return null;
			}

		} catch (Exception e) {
			EMMUtility.log("Exception ==" + e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			if (post != null) {
				post.abort();
			}
			if (httpsClient != null) {
				httpsClient.getConnectionManager().shutdown();
			}
		}
	}
		
	/**
	 * Probes connectivity with a plain GET to a fixed public URL; true only when it answers 200,
	 * false on any other status or any exception such as a timeout or unresolvable host.
	 */
	public static boolean isNetWork() {
		boolean isNet = true;
		HttpGet get = new HttpGet("http://www.baidu.com");
		// Built directly with a fixed timeout, so it ignores the certificate settings and is not
		// added to the shared list.
		HttpClient httpsClient = Http.getHttpsClient(60000);
		get.setHeader("Accept", "*/*");
		try {
			HttpResponse response = httpsClient.execute(get);
			int responesCode = response.getStatusLine().getStatusCode();
			BDebug.d("debug", "responesCode == " + responesCode);
			if (responesCode != HttpStatus.SC_OK) {
				isNet = false;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			isNet = false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			isNet = false;
		} catch (Exception e) {
			e.printStackTrace();
			isNet = false;
		} finally {
			if(get!=null){
				get.abort();
			}
			if (httpsClient != null) {
				httpsClient.getConnectionManager().shutdown();
			}
		}
		return isNet;
	}
	
	public static String getGetData(String url, Context context, WWidgetData widgetData) {
		EMMUtility.log(url);
		HttpGet get = new HttpGet(url);
		HttpClient httpsClient = getSSLHttpClient(context);
		get.setHeader("Accept", "*/*");
		 String cookie = getCookie(url);
		 if(cookie!=null){
		 	get.addHeader("Cookie", cookie);
		 }

		addAppVerifyHeader(get,widgetData);
		try {
			Header[] headers = get.getAllHeaders();
			for(Header header:headers) {
				EMMUtility.log(header.getName());
			}
			HttpResponse response = httpsClient.execute(get);
			int responesCode = response.getStatusLine().getStatusCode();
			EMMUtility.log("responesCode = "+responesCode);
			if (responesCode == HttpStatus.SC_OK) {
				// UTF-8 is used only when the response's Content-Type names no charset; a declared
				// charset takes precedence.
				String res = EntityUtils.toString(response.getEntity(), "UTF-8");
				EMMUtility.log("res = "+res);
				return res;
			} else {
				return null;
			}

		} catch (Exception e) {
			EMMUtility.log("Exception ==" + e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			if (get != null) {
				get.abort();
			}
			if (httpsClient != null) {
				httpsClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Downloads the body into tempFile. On a non-200 status the file is not opened; on an
	 * exception after opening, it may hold a partial download and false is returned.
	 */
	public static boolean getGetFileData(String url, Context context, WWidgetData widgetData, File tempFile){
		EMMUtility.log(url);
		HttpGet get = new HttpGet(url);
		HttpClient httpsClient = getSSLHttpClient(context);
		get.setHeader("Accept", "*/*");
		String cookie = getCookie(url);
		if(cookie!=null){
			get.addHeader("Cookie", cookie);
		}

		addAppVerifyHeader(get,widgetData);
		InputStream inputStream = null;
		FileOutputStream fos = null;
		try {
			Header[] headers = get.getAllHeaders();
			for(Header header:headers) {
				EMMUtility.log(header.getName());
			}
			HttpResponse response = httpsClient.execute(get);
			int responesCode = response.getStatusLine().getStatusCode();
			EMMUtility.log("responesCode = "+responesCode);
			if (responesCode == HttpStatus.SC_OK) {
				// Cookies sent with the file are stored before the body is read, so later requests
				// carry them through getCookie; no other method here saves response cookies.
				handleCookie(url, response);
				inputStream = response.getEntity().getContent();
				// Without an append flag, any existing file at that path is truncated.
				fos = new FileOutputStream(tempFile);
				byte[] buffer = new byte[4096];
				int len = 0;
				// Copies in 4096-byte chunks until read returns -1; a 10000-byte body is written
				// as 4096, 4096 and 1808 bytes.
				while( (len = inputStream.read(buffer, 0, buffer.length)) != -1){
					fos.write(buffer, 0, len);
				}
				fos.flush();

				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			EMMUtility.log("Exception ==" + e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			if (get != null) {
				get.abort();
			}
			if (httpsClient != null) {
				httpsClient.getConnectionManager().shutdown();
			}
			// Each close has its own try, so a failure closing one stream does not skip the other.
			if (fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Copies the values of Set-Cookie, Cookie and Cookie2 response headers into the WebView cookie
	 * store under the request URL, one setCookie call per header.
	 */
	private static void handleCookie(String urlStr, HttpResponse response) {
		Header[] headers = response.getHeaders("Set-Cookie");
		for (Header header : headers) {
			setCookie(urlStr, header.getValue());
		}

		headers = response.getHeaders("Cookie");
		for (Header header : headers) {
			setCookie(urlStr, header.getValue());
		}

		headers = response.getHeaders("Cookie2");
		for (Header header : headers) {
			setCookie(urlStr, header.getValue());
		}
	}
	
	/**
	 * Null values are ignored; CookieSyncManager.getInstance throws IllegalStateException unless
	 * CookieSyncManager.createInstance was called earlier in the process.
	 */
	public static final void setCookie(String url, String value) {
		if(value!=null){
			CookieManager.getInstance().setCookie(url, value);
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Returns null when no cookie is stored for the URL, which the request helpers use to skip the
	 * Cookie header.
	 */
	public static final String getCookie(String url) {
		return CookieManager.getInstance().getCookie(url);
	}
	 /**
	  * 设置证书信息
	  * @param isCertificate 是否启用证书
	  * @param passWord 证书密码
	  * @param path 证书路径
	  */
	 public static void setCertificate(boolean isCertificate ,String passWord ,String path, Context mContext ){
		 // Only stored here; nothing is loaded until the next getSSLHttpClient call reads these
		 // values.
		 mIsCertificate = isCertificate;
		 mPassWord = passWord;
		 mPath =path;
	 }
	 
	 /**
	  * Shuts down the connection manager of every client handed out since the last close, then
	  * empties the list so later clients form a new set.
	  */
	 public static synchronized void close(){
		 for(HttpClient httpClient:httpClients){
			 if(httpClient!=null){
				 httpClient.getConnectionManager().shutdown();
			 }
		 }
		 httpClients.clear();
	 }
	 
	 /**
	  * SSLSocketFactory whose sockets come from its own TLS context, with trust managers
	  * initialized from the given truststore; both createSocket overrides delegate to that
	  * context.
	  */
	 static class ESSLSocketFactory extends SSLSocketFactory {
		 /**
		  * Field initializers run before the constructor body, so the context exists when it is
		  * initialized below; getInstance can throw a checked exception, which the constructor's
		  * throws clause covers.
		  */
		 SSLContext mSSLContext = SSLContext.getInstance("TLS");
		 public ESSLSocketFactory(KeyStore truststore) throws Exception {
			 super(truststore);
			 //设置证书信任
			 TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			 tmf.init(truststore);
			 // Null key managers mean this context offers no client certificate, and a null random
			 // source makes it use the default one.
			 mSSLContext.init(null, tmf.getTrustManagers(), null);
		 }

		 /* (non-Javadoc)
		  * @see org.apache.http.conn.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
		  */
		 @Override
		 public Socket createSocket(Socket socket, String host, int port,
									boolean autoClose) throws IOException, UnknownHostException {
			 // Layers TLS over an already connected socket; with autoClose true, closing the TLS
			 // socket also closes the underlying one.
			 return mSSLContext.getSocketFactory().createSocket(socket, host, port,
					 autoClose);
		 }

		 /* (non-Javadoc)
		  * @see org.apache.http.conn.ssl.SSLSocketFactory#createSocket()
		  */
		 @Override
		 public Socket createSocket() throws IOException {
			 return mSSLContext.getSocketFactory().createSocket();
		 }

	 }
	 
	 /**
	  * Picks the certificate client when mIsCertificate is set, else a plain HTTPS client, both
	  * with the shared timeout; synchronized because the result is appended to the list that close
	  * walks.
	  */
	 public static synchronized HttpClient getSSLHttpClient(Context context) {
			
		HttpClient httpsClient;
		if(mIsCertificate){
			 httpsClient=Http.getHttpsClientWithCert(mPassWord,mPath,AnalyticsConstants.TIME_OUT,context);
		}else {
			 httpsClient = Http.getHttpsClient(AnalyticsConstants.TIME_OUT);
		}
		
		httpClients.add(httpsClient);
		return  httpsClient;
	}
	 
	/**
	 * Fetches a URL into memory with a fresh default client, without cookie, verify header or
	 * certificate settings. Returns null for a null or empty URL, a non-200 status, an IOException
	 * or running out of memory, since imagedata is set only after the whole body is read. An
	 * invalid URI rejected by HttpGet is not caught.
	 */
	public static byte[] downloadImage(final String url) {  
		if(url==null||url.length()==0){
			return null;
		}
        ByteArrayOutputStream swapStream = null;
        InputStream inputStream = null;
        byte[] imagedata = null;  
        HttpClient httpClient = new DefaultHttpClient();
        try {  
            HttpGet httpRequest = new HttpGet(url);  
            // 发出HTTP请求  
            HttpResponse httpResponse = httpClient  
                    .execute(httpRequest);  
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
                // 取得图片  
                swapStream = new ByteArrayOutputStream(4096);
                inputStream = httpResponse.getEntity().getContent();  
                byte[] buff = new byte[4096];  
                int rc = 0;  
                while ((rc = inputStream.read(buff)) != -1) {  
                    swapStream.write(buff, 0, rc);  
                }  
                imagedata = swapStream.toByteArray();  
            }  
        } catch (IOException e) {  
            e.printStackTrace();  
        }catch(OutOfMemoryError e){
        	
        }finally {  
            if(inputStream!=null){
            	try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}  
            }
            if(swapStream!=null){
            	try {
            		swapStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}  
            }
            // This client is never added to the shared list, so it is shut down here on every
            // path.
            httpClient.getConnectionManager().shutdown();
        }  
        return imagedata;  
	}

}
