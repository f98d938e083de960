/*
 * Offline helpers for a ":::"-delimited format, where main counts how many lines of one experiment
 * file carry true relation and entity flags and then prints an interval width.
 */
package tk;

import java.io.PrintWriter;

import tk.calnovan.Utils;

/**
 * Silences the warning for extractData, which main does not call.
 */
@SuppressWarnings("unused")
public class TK {
    
    /**
     * Rewrites each line, for example "a-b:::f0\tf1\tf2\tf3\tf4:::z" to
     * "b:::f0\tlink_to\tf2\tf3\tf4:::z"; a line with fewer fields throws.
     */
    private static void extractData(String src, String dst) throws Exception{
        PrintWriter writer = new PrintWriter(dst,"UTF-8");
        for (String line : Utils.getContent(src)){
            String[] sp = line.split(":::");
            writer.write(sp[0].split("-")[1] + ":::");
            String[] features = sp[1].split("\t");
            writer.write(features[0] + "\t" + "link_to" + "\t" + features[2] + "\t" + features[3] + "\t" + features[4] + ":::" + sp[2] + "\n");
        }
        writer.close();
    }
    
    
    public static void main(String[] args) throws Exception {

        int total = 0;
        
        int relations = 0;
        
        int entities = 0;
        
        int facts = 0;
        for (String line : Utils.getContent("./jallelix-rd/experiments/wikipedia/erd/large-scale/babel-ollie-full-test-K-random")){
            String[] sp = line.split(":::");
            String[] bs = sp[0].split("-");
            // parseBoolean counts only a case-insensitive "true", and any other text counts as
            // false.
            if (Boolean.parseBoolean(bs[0]) == true){
                relations ++;
            }
            if (Boolean.parseBoolean(bs[1]) == true){
                entities ++;
            }
            if (Boolean.parseBoolean(bs[0]) == true && Boolean.parseBoolean(bs[1]) == true){
                facts ++;
            }
            total ++;
        }
        System.out.println("total: " + total + " relation: " + relations + " emtity: " + entities + " facts " + facts);
        // The radicand simplifies to p(1-p), so x is about 0.392, and 1.96*x/10 is about 0.077.
        double p = 0.81, x=Math.sqrt(p*(1-p)*(1-p) + (1-p)*p*p);
        System.out.println(1.96*x/10);
    }

}
