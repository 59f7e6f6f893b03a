/*
 * Builds a signed game-server request from a fixed base address, then sends it and returns the
 * response text. Query arguments are added to two strings at once: url keeps raw values and
 * sentUrl keeps percent-encoded values. getUrl signs the raw form and attaches the signature to
 * the encoded form. sendData posts any form fields added with addPostArgument and returns the
 * first response line. receiveData issues the request and returns every line. Add all arguments
 * before calling getUrl, sendData or receiveData, since each call signs the arguments present at
 * that moment.
 */
package cat.aat.ccs;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class GameUrl {
	
	private String base_url = "http://game.example/v1/";
	private String url = "";
	/** url with each argument value percent-encoded where it would break the query: what is sent. */
	private String sentUrl = "";
	/**
	 * True once the first query argument is added; from then on the separator is "&" instead of
	 * "?", both here and in secureUrl.
	 */
	private boolean arguments = false;
	
	/**
	 * Form fields for the request body; if any are present, sendData switches the request to POST.
	 */
	List <NameValuePair> params = new ArrayList<NameValuePair>();

	public GameUrl(String u) {
		url = u;
		sentUrl = u;
	}
	
	public void addArgument(String arg, String val) {
		// Uri.encode keeps letters, digits, the unreserved marks and the listed characters, and
		// escapes the rest; for example "a b&c" becomes "a%20b%26c".
		sentUrl += (arguments ? "&" : "?") + arg + "=" + Uri.encode(val, "$%,/:;=?@");
		if (arguments == false) {
			url += "?" + arg + "=" + val;
			arguments = true;
		} else url += "&" + arg + "=" + val;
	}
	public void addArgument(String arg, int val) {
		addArgument(arg, Integer.toString(val));
	}
	public void addArgument(String arg, boolean val) {
		if (val) addArgument(arg,"1");
		else addArgument(arg, "0");
	}
	public void addArgument(String arg, double val) {
		addArgument(arg, Double.toString(val));
	}
	public void addArgument(String arg, long val) {
		addArgument(arg, Long.toString(val));
	}
	public void addArgument(String arg, Coordinate val) {
		// A coordinate is sent as "x;;y".
		addArgument(arg, val.getX() + ";;" + val.getY());
	}
	public void addArgument(String arg, ArrayList<Coordinate> val) {
		String list = "";
		for (Coordinate v : val) {
			list += v.getX() + ";;" + v.getY() + ";;";
		}
		// Drops the trailing ";;", so (1,2),(3,4) gives "1;;2;;3;;4"; an empty list leaves the
		// value empty.
		if (!list.isEmpty()) list = list.substring(0,list.length()-2);
		addArgument(arg, list);
	}
	
	public void addPostArgument(String arg, String value){
		params.add(new BasicNameValuePair(arg, value));
	}
	
	public URL getUrl() throws MalformedURLException {
		String urlStr = secureUrl(base_url + url);
		// The hash is taken over the values as given; they are sent encoded.
		urlStr = base_url + sentUrl + urlStr.substring(base_url.length() + url.length());
		
		// Turns any remaining spaces, such as those from the path given to the constructor, into
		// %20.
		return new URL(urlStr.replace(" ", "%20")); //This is because after MD5 we can use spaces
	}
	
	public String sendData() throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) getUrl().openConnection();
		
		try
		{
			// Without form fields the connection keeps its default GET method and sends no body.
			if(params.size()>0){
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));

				writer.write(getQuery(params));
				writer.flush();
				writer.close();
				os.close();
			}
			
			conn.connect();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf8"));
			// Only the first line is read; this is null if the body is empty.
			return reader.readLine();
		}
		finally
		{
			conn.disconnect();
		}
	}
	
	public ArrayList<String> receiveData() throws IOException
	{
		ArrayList<String> data = new ArrayList<String>();
		HttpURLConnection conn = (HttpURLConnection) getUrl().openConnection();

		try
		{
			conn.connect();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf8"));
			String dataLine = reader.readLine();
			// Reads until readLine returns null at the end of the stream.
			while(dataLine!=null)
			{
				data.add(dataLine);
				dataLine = reader.readLine();
			}
		}
		finally
		{
			conn.disconnect();
		}
		return data;
	}
	
	/**
	 * Hashes the string plus a fixed suffix, using the platform default charset, with MD5. The
	 * hash goes in as lowercase hex padded to 32 digits. BigInteger drops leading zero digits, so
	 * a digest starting 0x0a would give 31 digits before the padding. The separator follows the
	 * arguments field and not urlStr.
	 */
	public String secureUrl(String urlStr){
		
		try {
			String to_encode = urlStr + "SIGNING_SALT_PLACEHOLDER"; 
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.reset();
			m.update(to_encode.getBytes());
			byte[] digest = m.digest();
			BigInteger bigInt = new BigInteger(1,digest);
			String md5hash = bigInt.toString(16);
			while (md5hash.length() < 32) md5hash = "0"+md5hash;
			urlStr = urlStr + (arguments ? "&" : "?") + "s=" + md5hash;
		} catch (NoSuchAlgorithmException e) {
		}
		return urlStr;
	}
	
	/**
	 * Builds an application/x-www-form-urlencoded body in insertion order; URLEncoder turns a
	 * space into "+" and "&" into "%26".
	 */
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (NameValuePair pair : params){
	        if (first) {
	            first = false;
	        } 
	        else {
	            result.append("&");
	        }

	        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	    }

	    return result.toString();
	}
	
}
