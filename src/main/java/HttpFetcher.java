/*
 * Performs HTTP requests described by an HttpRequest and stores the reply body back into that
 * request. fetch drives the flow: sendRequest opens the connection, sets headers, writes any POST
 * body and reads the reply. fetch then looks in the body for a next URL and calls itself again
 * when it finds one. A missing connection gets one retry in the request's other mode. Checked
 * exceptions leave both methods without being declared, through rethrow.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// 处理http请求的类

public class HttpFetcher
{      
	/**
	 * Counts every fetch call made on this instance, nested calls included, so only the first call
	 * ever made can take the connection retry.
	 */
	private int attempts;  

	public HttpFetcher()
	{
		this.attempts = 0;
	}

	public boolean fetch(HttpRequest request)
	{
		try
		{         
			this.attempts++;
			try                                  //发送http请求
			{
				sendRequest(request);
				// When the body holds an onenterforward event, the go href target is pulled into
				// the request URL and fetched before the checks below run.
				if (request.responseBody.indexOf("<onevent type=\"onenterforward\">") > -1) {
					request.setNextUrl("<go href=\"", "\"");
					fetch(request);
				}

				if ((request.nextUrlStart != null) && (request.nextUrlEnd != null))
				{
					request.setNextUrl(request.nextUrlStart, request.nextUrlEnd);
					// A null URL, or one that is only the scheme prefix after extraction, is
					// raised as an EngineException.
					if (null == request.url || "http://".equals(request.url)) {
						throw new EngineException(" nextUrl error!");
					}
				}
			}
			catch(ConnectionNotFoundException cnfex)//捕获连接出错
			{
				// A missing connection on the first attempt is retried once in the other mode when
				// the request may switch; otherwise it is thrown on.
				if (this.attempts > 1) {
					throw new ConnectionNotFoundException("Type err + ");
				}
				if (request.toggleMode()) { 
					fetch(request);
				} else {
					throw cnfex;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			return true;
		}
		catch (Throwable thrown)
		{
			// rethrow's type parameter is inferred as an unchecked type here, so the caught
			// Throwable, checked or not, leaves fetch without a throws clause. The throw keyword
			// tells the compiler that the method ends here.
			throw rethrow(thrown);
		}
	}

	//发送http请求
	private boolean sendRequest(HttpRequest request) throws ConnectionNotFoundException
	{
		InputStream inputStream = null;
		HttpConnection connection = null;
		try
		{
			try
			{
				System.out.println(request.buildUrl());
				connection = (HttpConnection)Connector.open(request.buildUrl());
				//接着设置HTTP请求方法。
				connection.setRequestMethod(request.method);
				//然后设置请求属性（也即对应的HTTP头部的属性）
				if (request.userAgent != null) connection.setRequestProperty("User-Agent", request.userAgent);   
				if (request.accept != null) connection.setRequestProperty("Accept", request.accept);               
				if (request.resolvedHost != null) connection.setRequestProperty("X-Online-Host", request.resolvedHost);
				if (request.previousUrl != null) connection.setRequestProperty("Referer", request.previousUrl);

				// POST sends the postBody string as the body with an explicit Content-Length.
				if (request.method.toUpperCase().equals("POST"))      //POST请求设置
				{   
					OutputStream os = null;
					byte[] raw =null;

					connection.setRequestProperty("Content-Type", request.contentType);
					raw = request.postBody.getBytes(); //获得POST的内容
					connection.setRequestProperty("Content-Length", String.valueOf(raw.length));
					os = connection.openOutputStream();
					try {
						os.write(raw);
						os.flush();
					} finally {
						os.close();
					}
				}

				// On a non-200 reply the body is still read into errorBody before the error is
				// thrown, so callers can inspect it.
				if (connection.getResponseCode() != HttpConnection.HTTP_OK)//响应码不是200时读取内容并抛出异常
				{
					// The error body is read while the stream is still held, so the finally block
					// below can close it after the IOException is raised.
					inputStream = connection.openInputStream();
					request.errorBody = readBody(inputStream);

					throw new IOException("HttpConnection err code:"+connection.getResponseCode());
				}
				inputStream = connection.openInputStream();
				request.responseBody = readBody(inputStream);
				// Closing and nulling both on success leaves the finally block nothing to close.
				inputStream.close();
				connection.close();
				inputStream = null;
				connection = null;
			}
			finally
			{
				if (inputStream != null) 
					inputStream.close();
				if (null!=connection)
				{
					connection.close();connection = null;
				}
			}

		} catch(Throwable thrown){ throw rethrow(thrown); }
		return true;
	}

	private String readBody(InputStream inputStream) throws IOException
	{
		int ch = 0;
		StringBuffer strbuf = new StringBuffer();
		while ((ch = inputStream.read()) != -1) {
			// Each byte becomes one char of the same value, so multi-byte text arrives undecoded.
			strbuf.append((char) ch);
		}
		return strbuf.toString();
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
