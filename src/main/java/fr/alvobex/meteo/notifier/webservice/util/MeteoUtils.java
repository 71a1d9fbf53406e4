/*
 * Fetches weather and place data over HTTP GET, parses each XML reply with DOM and copies selected
 * values into Data and Ville objects. getData fills an eight-slot Data array: treatCurrent writes
 * current conditions into slot 0 and treatForcast writes each "day" element into slots 1 onward.
 * getVille reverse-geocodes coordinates through a YQL query and leaves the first Result's children
 * in the shared static geodata table, while getVilleG uses the platform Geocoder. Service hosts
 * come from system properties, with fixed defaults.
 */
package fr.alvobex.meteo.notifier.webservice.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import fr.alvobex.meteo.notifier.Data;
import fr.alvobex.meteo.notifier.Ville;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MeteoUtils {
	/**
	 * Shared by all callers: each getVille call that finds a Result clears it and refills it with
	 * that Result's fields. Hashtable rejects null values, which is why getVille checks each value
	 * for null before put.
	 */
	public static Hashtable<String,String> geodata = new Hashtable<String,String>();

	public static Data[] getData(String ville) throws Exception{
		// Slot 0 uses the five-argument constructor for current conditions; slots 1 to 7 hold
		// forecast days. The "?" and "vide" placeholders remain wherever the reply lacks a value.
		Data[] datas ={
				new Data("?","?","vide","?","?"),
				new Data("?","?","vide"),
				new Data("?","?","vide"),
				new Data("?","?","vide"),
				new Data("?","?","vide"),
				new Data("?","?","vide"),
				new Data("?","?","vide"),
				new Data("?","?","vide")};
		String lang = Locale.getDefault().getLanguage();
		// The language comes from the device locale, for example "fr", and metric=1 asks for
		// Celsius and km/h; the city is URL-encoded, so "Saint Malo" becomes "Saint+Malo".
		String request = System.getProperty("meteo.weather.host", "http://samsu.accu-weather.com")+"/widget/samsu/weather-data.asp?lang="+lang+"&metric=1&location="+URLEncoder.encode(ville);
		HttpClient client = new DefaultHttpClient();
		HttpGet method = new HttpGet(request);
		
		
		// execute the method
		HttpResponse httpResponse = client.execute(method);
		
		
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		// Any status other than 200 throws, so the caller never receives the placeholder array for
		// a failed request.
		if (statusCode != HttpStatus.SC_OK) { 
			throw new Exception("Method failed: " + httpResponse.getStatusLine()); 
		}else{
			
			HttpEntity entity = httpResponse.getEntity();
			InputStream rstream = new BufferedInputStream(entity.getContent(), 8000);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			Document response = docBuilder.parse(rstream);
			// Both parsers write into the same array but into separate slots: slot 0 here, slots 1
			// and up below.
			treatCurrent(response,datas);
			treatForcast(response,datas);
		}
		return datas;
	}

	private static void treatForcast(Document response,Data[] datas) {
		
			 NodeList result = response.getElementsByTagName("day");
			
			// Day i goes into datas[i+1], so at most seven "day" elements fit; an eighth would
			// index past the array and throw ArrayIndexOutOfBoundsException.
			for(int i =0;i<result.getLength();i++){
				Node node = result.item(i);
				
				String jour="?";
				String weathericon="vide";
				String temp="?";
				String hightemperature="?";
				String lowtemperature="?";
				// Only daycode and the daytime block are read; every other child of a day is
				// ignored.
				for(int j =0;j<node.getChildNodes().getLength();j++){
					Node childnode =  node.getChildNodes().item(j);
					if(childnode.getNodeName().equals("daycode")){
						jour=childnode.getFirstChild().getNodeValue();
					}
					
					if(childnode.getNodeName().equals("daytime")){
						for(int k =0;k<childnode.getChildNodes().getLength();k++){
							Node childnode2 =  childnode.getChildNodes().item(k);
							if(childnode2!=null && childnode2.getNodeName()!=null){
								if(childnode2.getNodeName().equals("weathericon")){
									weathericon=childnode2.getFirstChild().getNodeValue();
								}
								if(childnode2.getNodeName().equals("hightemperature")){
									hightemperature=childnode2.getFirstChild().getNodeValue();
								}
								if(childnode2.getNodeName().equals("lowtemperature")){
									lowtemperature=childnode2.getFirstChild().getNodeValue();
								}
								// Rebuilt after every daytime child, so it ends with the last
								// values seen; low "12" and high "19" give "12° / 19°", and a
								// missing bound stays "?".
								temp = lowtemperature+"° / "+hightemperature+"°";
							}
							
						}
					}
				}
				
				// A day without daycode keeps "?" as its label and one without weathericon keeps
				// "vide".
				datas[i+1].setJour(jour);
				datas[i+1].setWeatherIcon(weathericon);
				datas[i+1].setTemperature(temp);
			}
			

	}

	private static void treatCurrent(Document response,Data[] datas) {
		NodeList results = response.getElementsByTagName("currentconditions");
		// Only the first currentconditions element is read; if there is none, slot 0 keeps its
		// placeholders.
		Node result = results.item(0);
		if(result==null){
			return;
		}
		// Each matched element must have a text child, otherwise getFirstChild() returns null and
		// the call throws NullPointerException.
		for(int j =0;j<result.getChildNodes().getLength();j++){
			Node childnode =  result.getChildNodes().item(j);
			if(childnode.getNodeName().equals("temperature")){
				datas[0].setTemperature(childnode.getFirstChild().getNodeValue());
			}else if(childnode.getNodeName().equals("weathericon")){
				datas[0].setWeatherIcon(childnode.getFirstChild().getNodeValue());
			}else if(childnode.getNodeName().equals("humidity")){
				datas[0].setHumidity(childnode.getFirstChild().getNodeValue());
			}else if(childnode.getNodeName().equals("windspeed")){
				// The unit is appended because the request asked for metric values. The
				// weathertext value is stored through setJour, so slot 0 shows a description where
				// forecast slots show a day code.
				datas[0].setWind(childnode.getFirstChild().getNodeValue()+" km/h");
			}else if(childnode.getNodeName().equals("weathertext")){
				datas[0].setJour(childnode.getFirstChild().getNodeValue());
			}
		}

	}

	public static String getVilleG(double lat, double lon, Context context) throws Exception {
		Geocoder geocoder=new Geocoder(context, Locale.US);
		// Asks for one match; an empty result makes get(0) throw, and the returned locality may be
		// null.
		Address address= geocoder.getFromLocation(lat, lon, 1).get(0);
		return address.getLocality();
	}

	public static String getVille(double lat, double lon) throws Exception{
		// The text is "lat, lon", for example "48.85, 2.35"; gflags R requests reverse geocoding
		// and lang fr requests French names.
		String request = "select * from geo.placefinder where text=\""+lat+", "+lon+"\" and lang=\"fr\" and gflags=\"R\"";
		String url = System.getProperty("meteo.geo.host", "http://query.yahooapis.com")+"/v1/public/yql?q="+URLEncoder.encode(request)+"&format=xml";
		HttpClient client = new DefaultHttpClient();
		HttpGet method = new HttpGet(url);
		
		
		// execute the method
		HttpResponse httpResponse = client.execute(method);
		
		
		
		
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		// Unlike getData and getVilles, a failed status is only logged and the method returns
		// null.
		if (statusCode != HttpStatus.SC_OK) { 
			System.err.println("Method failed: " + httpResponse.getStatusLine()); 
		}else{
			
			HttpEntity entity = httpResponse.getEntity();
			InputStream rstream = new BufferedInputStream(entity.getContent(), 8000);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			Document doc = docBuilder.parse(rstream);
			NodeList results = doc.getElementsByTagName("Result");
			
			if(results.getLength()==0){
				return null;
			}
			geodata.clear();
			// Elements with a text child are stored as name to text; childless nodes such as
			// whitespace text are stored under their own node name, for example "#text".
			for(int i=0;i<results.item(0).getChildNodes().getLength();i++){
				Node result = results.item(0).getChildNodes().item(i);
				if(result.getFirstChild()!=null){
					if(result.getFirstChild().getNodeValue()!=null){
						geodata.put(result.getNodeName(),result.getFirstChild().getNodeValue() );
					}
				}else{
					if(result.getNodeValue()!=null){
						geodata.put(result.getNodeName(),result.getNodeValue() );
					}
				}
				
			}
			// Throws NullPointerException if the Result had no city child.
			return new String(geodata.get("city").getBytes(),"UTF-8");
			
		}
		return null;
	}

	public static ArrayList<Ville> getVilles(String ville) throws Exception{
		ArrayList<Ville> toReturn = new ArrayList<Ville>();
		// The search string is trimmed and the language is fixed to French, whatever the device
		// locale.
		String request = System.getProperty("meteo.weather.host", "http://samsu.accu-weather.com")+"/widget/samsu/city-find.asp?lang=fr&metric=1&location="+URLEncoder.encode(ville.trim());
		HttpClient client = new DefaultHttpClient();
		HttpGet method = new HttpGet(request);
		
		
		// execute the method
		HttpResponse httpResponse = client.execute(method);
		
		
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) { 
			throw new Exception("Method failed: " + httpResponse.getStatusLine()); 
		}else{
			
			HttpEntity entity = httpResponse.getEntity();
			InputStream rstream = new BufferedInputStream(entity.getContent(), 8000);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			Document doc = docBuilder.parse(rstream);
			NodeList results = doc.getElementsByTagName("location");
			
			// Each location element must carry city, state and location attributes, or
			// getNamedItem returns null and the call throws; no matches give an empty list.
			for(int i=0;i<results.getLength();i++){
				Node result = results.item(i);
				Ville v = new Ville();
				String city = result.getAttributes().getNamedItem("city").getNodeValue();
				String state = result.getAttributes().getNamedItem("state").getNodeValue();
				String location = result.getAttributes().getNamedItem("location").getNodeValue();
				
				v.setCity(city);
				v.setLocation(location);
				v.setState(state);
				toReturn.add(v);
			}
		}
		
		return toReturn;
	}
}
