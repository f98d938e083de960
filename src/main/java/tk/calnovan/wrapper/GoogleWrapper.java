/*
 * Fetches a search results page for a query with jsoup, limited to English, and turns result
 * blocks into pairs of decoded target URL and snippet text. A block is used only when its anchor
 * markup begins with a "/url" redirect link, and blocks whose anchors mention either of two
 * excluded site names are skipped. The one-argument version reads "li.g" blocks, keeps at most
 * five and builds snippets from bold text inside spans. The K version reads "div.g" blocks, keeps
 * at most K and uses all the span text.
 */
package tk.calnovan.wrapper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javatools.datatypes.Pair;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GoogleWrapper{

	private static String google = "http://www.google.com/search?as_q=";
	private static String charset = "UTF-8";
	private static String userAgent ="Googlebot";

	public static List<Pair<String, String>> getTopKLinks(String query) throws Exception {
		List<Pair<String,String>> res=new ArrayList<Pair<String,String>>();
		String url=google+URLEncoder.encode(query, charset)+"&lr=lang_en";
		Document doc = Jsoup.connect(url).userAgent(userAgent).get();

		Elements links = doc.select("li.g");
		outer:
		for (Element element : links) {
			String u = element.select("a").toString(); 
			if(u.indexOf("tripadvisor")!=-1)
				continue;
			if(u.indexOf("youtube")!=-1)
				continue;
			// The match is made against the printed HTML of every anchor in the block, not against
			// one href value.
			if(u.startsWith("<a href=\"/url")){
				// the target sits between "url?q=" and the first '&' of the result link
				u=URLDecoder.decode(u.substring(u.indexOf("url?q=")+"url?q=".length(), u.indexOf('&')),"UTF-8");
				String snippet="";
				for(Element ele:element.select("span").select("b"))
					snippet+=ele.text()+"\t";
				res.add(new Pair<String, String>(u, snippet));
				if(res.size()==5)
					break outer;
			}else{
				continue outer;
			}
		}
		return res;

	}
	
	public static List<Pair<String, String>> getTopKLinks(String query, int K) throws Exception {
		System.out.println(query);
		List<Pair<String,String>> res=new ArrayList<Pair<String,String>>();
		String url=google+URLEncoder.encode(query, charset)+"&lr=lang_en";
		Document doc = Jsoup.connect(url).userAgent(userAgent).get();

		Elements links = doc.select("div.g");
		outer:
		for (Element element : links) {
			String u = element.select("a").toString(); 
			if(u.indexOf("tripadvisor")!=-1)
				continue;
			if(u.indexOf("youtube")!=-1)
				continue;
			if(u.startsWith("<a href=\"/url")){
				// the target sits between "url?q=" and the first '&' of the result link
				u=URLDecoder.decode(u.substring(u.indexOf("url?q=")+"url?q=".length(), u.indexOf('&')),"UTF-8");
				String snippet="";
				String s=element.select("span").toString();
				snippet=Jsoup.parse(s).text();
				res.add(new Pair<String, String>(u, snippet));
				// The size is checked only after an add, so a K of zero or less never stops the
				// loop and every qualifying result is returned.
				if(res.size()==K)
					break outer;
			}else{
				continue outer;
			}
		}
		return res;

	}
	
	public static void main(String[] args) throws Exception {
	
	}

}
