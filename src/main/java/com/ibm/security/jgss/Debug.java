/*
 * Keeps a per-instance set of enabled debug categories and prints tagged text or hex dumps to
 * standard output only for categories that are enabled. A static initializer reads an options
 * property once under a privileged action, builds the help text and may print a version line.
 * Constructors turn that property into bits through parseOptions, and both out methods check
 * on(int) before printing. Any error while logging replaces the set with an empty one, which turns
 * all output off. Every fixed string is produced by xorChars followed by decode.
 */
package com.ibm.security.jgss;

import sun.security.util.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug 
{
    /**
     * Category constants are bit indexes into enabledOptions and also indexes into categoryNames.
     * OPTS_OFF is never kept as a bit: set replaces the set with an empty one, unset ignores it,
     * and out returns early.
     */
    public static final int OPTS_ALL         = 1;
    public static final int OPTS_OFF         = 2;    
    public static final int OPTS_CAT_APPLICATION   = 3;    
    public static final int OPTS_CAT_CONTEXT       = 4;
    public static final int OPTS_CAT_CREDENTIAL    = 5;
    public static final int OPTS_CAT_MARSHAL       = 6;
    public static final int OPTS_CAT_MIC           = 7;
    public static final int OPTS_CAT_PROVIDER      = 8;
    public static final int OPTS_CAT_WRAP          = 9;
    public static final int OPTS_CAT_UNMARSHAL     = 10;
    public static final int OPTS_CAT_QOP           = 11; 

    /**
     * Twelve slots cover indexes 0 through 11, matching the largest constant and the twelve
     * entries of categoryNames.
     */
    private final int categoryCount = 12;
    
    /**
     * Several methods replace this set with a new one instead of clearing it. After the BitSet
     * constructor runs, this may be the caller's own object, so set and unset then change the
     * caller's set too.
     */
    private BitSet enabledOptions =  new BitSet(categoryCount);
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /**
     * Shared by all instances and read by parseOptions each time an instance is built; null after
     * a failed read.
     */
    private static String optionsProperty ;
    private static String helpText;

	/**
	 * These arrays are declared before the static block, so they are filled first, and the static
	 * block and getVersion can index them. Code elsewhere looks entries up by position, so
	 * reordering breaks those lookups.
	 */
	private static final String[] encodedStrings = {
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        };

    /**
     * out indexes this array by category constant, so entry n must belong to constant n.
     */
    private static final String[] categoryNames = {
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars(""))
    };

    static {

        // doPrivileged runs the property read with this class's permissions rather than those of
        // its callers.
        try {
          optionsProperty = 
            AccessController.doPrivileged(
              new OptionsPropertyAction());
        } catch (Exception e) {
           System.err.println(decode(xorChars("")) + e.toString());
           // With null, parseOptions enables only the application category.
           optionsProperty = null;
        }  

        helpText = decode(xorChars(""));

        // a special property value prints the implementation version once
        if (decode(xorChars("")).equalsIgnoreCase(optionsProperty)) {
           System.out.println(decode(xorChars("")) + getVersion(decode(xorChars(""))));
        }
    }

    /**
     * If parsing fails, a message is printed and the set starts empty, so nothing is logged.
     */
    public Debug() {
        try {
          parseOptions();
        } catch (Exception e) {
           System.out.println(encodedStrings[13] + e.toString());
           enabledOptions =  new BitSet(categoryCount);
        }
    }

    /**
     * A non-null set is used by reference as is. Only null falls back to parsing the static
     * property.
     */
    public Debug(BitSet options) {
      try {
        if (options != null) {
            enabledOptions = options;
        } else {
            parseOptions();
        }
      } catch (Exception e) {
         System.out.println(encodedStrings[38] + e.toString());
         options =  new BitSet(categoryCount);
      }
    }

    /**
     * The thread name is left out only when it occurs after the first character of s. For example,
     * thread "main" with s "in main loop" gives indexOf 3, which is greater than 0, so the name is
     * not added. A null s or an out-of-range category throws inside the try, and the catch then
     * resets the set, silencing all later output.
     */
    public void out(int category,  String s) {
      try {

         if (category== Debug.OPTS_OFF)  { 
             return;
         }

         String threadName=  Thread.currentThread().getName();

         if (on(category)) {
           System.out.println(categoryNames[category] 
                              +" "
                              + (s.indexOf(threadName) > 0  ? "" : threadName)
                              + " "
                              + s);
           System.out.flush();
        }          
      } catch (Exception e) {
           System.out.println(encodedStrings[37] + e.toString());
           enabledOptions = new BitSet(categoryCount);
      }
    }


    /**
     * OPTS_ALL is also skipped here because it is not an index with a name to print. The thread
     * name is always included. Any Throwable resets the set without printing anything.
     */
    public void out(int category, byte[] message) {
      String threadName=  Thread.currentThread().getName();
      try{
         if (category== Debug.OPTS_OFF || category== Debug.OPTS_ALL)  {
             return;
         }

         if (on(category)) {
             if (message != null) {
                System.out.println(categoryNames[category] 
                                   + " "
                                   + threadName
                                   + " "
                                   + hexEncoder.encodeBuffer(message));
                System.out.flush();
             } else {
                System.out.println(categoryNames[category] 
                                   + encodedStrings[12]);
                System.out.flush();
             }
         } 
      } catch( Throwable e)  {
         enabledOptions = new BitSet(categoryCount); 
      }
    }

     /** 
     * Logs the bytes like {@link #out(int, byte[])}; the prompt is ignored.
     */
     void logBytes(int category, byte[] message, String prompt) {
         out(category, message);
     }


    /**
     * Checks OPTS_ALL and each category bit from 3 to 11; bits 0 and 2 are not consulted.
     */
    public  boolean on() {

       return enabledOptions.get( Debug.OPTS_ALL) ||
              enabledOptions.get( Debug.OPTS_CAT_APPLICATION) ||
              enabledOptions.get( Debug.OPTS_CAT_CONTEXT) ||
              enabledOptions.get( Debug.OPTS_CAT_CREDENTIAL) ||
              enabledOptions.get( Debug.OPTS_CAT_MARSHAL) ||
              enabledOptions.get( Debug.OPTS_CAT_MIC)     ||
              enabledOptions.get( Debug.OPTS_CAT_PROVIDER)||
              enabledOptions.get( Debug.OPTS_CAT_WRAP)||
              enabledOptions.get( Debug.OPTS_CAT_UNMARSHAL)||
              enabledOptions.get( Debug.OPTS_CAT_QOP);        
    }

    /**
     * OPTS_ALL overrides the individual bit, so set(OPTS_ALL) makes this true for every category.
     */
    public  boolean on(int category) {
       return  enabledOptions.get(category) ||
               enabledOptions.get(OPTS_ALL);
    }

    public  void set(int category) {

       if (category== Debug.OPTS_OFF)  {
   
        enabledOptions = new BitSet(categoryCount);
        return;
       }
       enabledOptions.set(category);
    }

    /**
     * Unsetting OPTS_ALL discards every category bit, including ones enabled one by one.
     */
    public void unset(int category) {
       if (category== Debug.OPTS_OFF)  {
               return;
       } else if (category== Debug.OPTS_ALL)  {
               enabledOptions = new BitSet(categoryCount);
               return;
       }

       enabledOptions.clear(category);
    }

    /**
     * The checks run in order: OPTS_ALL first, then no category at all, and each of these returns
     * one localized message. Otherwise one fixed fragment is appended per enabled category, in
     * constant order.
     */
    @Override
    public  String  toString() {
        String s = getClass().getName() + "";

        if (enabledOptions.get(Debug.OPTS_ALL)) {
           PropertyResource propertyresource = 
               PropertyResource.getGeneralInstance();
           return s + propertyresource.getString(encodedStrings[3]) +"";

        } else  if (! on()) {
           PropertyResource propertyresource = 
               PropertyResource.getGeneralInstance();
           return s + propertyresource.getString(encodedStrings[10]) +"";
        } else   {

          if (enabledOptions.get( Debug.OPTS_CAT_APPLICATION))
                s += encodedStrings[11];
          if (enabledOptions.get( Debug.OPTS_CAT_CONTEXT))
                s += encodedStrings[2];
          if (enabledOptions.get( Debug.OPTS_CAT_CREDENTIAL))
                s += encodedStrings[4];
          if (enabledOptions.get( Debug.OPTS_CAT_MARSHAL))
                s += encodedStrings[5];
          if (enabledOptions.get( Debug.OPTS_CAT_MIC))
                s += encodedStrings[8];
          if (enabledOptions.get( Debug.OPTS_CAT_PROVIDER))
                s += encodedStrings[1];
          if (enabledOptions.get( Debug.OPTS_CAT_WRAP))
                s += encodedStrings[7]; 
          if (enabledOptions.get( Debug.OPTS_CAT_UNMARSHAL))
                s += encodedStrings[6]; 
          if (enabledOptions.get( Debug.OPTS_CAT_QOP))
                s += encodedStrings[9];           
          return s+"" ;
       }
    }

   /**
    * Tokens are split on the delimiter set encodedStrings[16] and compared ignoring case. Several
    * spellings can map to the same category, and unrecognized tokens are skipped.
    */
   private void parseOptions() {

       if (optionsProperty== null)  { 
            enabledOptions.set(Debug.OPTS_CAT_APPLICATION);
            return; 
       }

       StringTokenizer tokenizer = new StringTokenizer(optionsProperty, encodedStrings[16]);
       while (tokenizer.hasMoreTokens() ) {

         String oneToken = tokenizer.nextToken();

		   // This returns before the fallback at the end, so the set stays empty. For example, a
		   // context token followed by this token ends with no output at all.
		   if (oneToken.equalsIgnoreCase(encodedStrings[22])) {
			   enabledOptions = new BitSet(categoryCount);
			   return;
		   }

		   // Returning here leaves tokens after this one unread, and bits set earlier remain set.
		   if(oneToken.equalsIgnoreCase(encodedStrings[23])) {
			   enabledOptions.set(Debug.OPTS_ALL);
			   return;
		   }

      if (oneToken.equalsIgnoreCase(encodedStrings[20]) || oneToken.equalsIgnoreCase(encodedStrings[14])) {
			  enabledOptions.set(Debug.OPTS_CAT_APPLICATION);
			  continue;
		  }

		  if( oneToken.equalsIgnoreCase(encodedStrings[33]) || oneToken.equalsIgnoreCase(encodedStrings[32])) {
			  enabledOptions.set(Debug.OPTS_CAT_CONTEXT);
			  continue;
		  }

		  if(oneToken.equalsIgnoreCase(encodedStrings[35])) {
			  enabledOptions.set(Debug.OPTS_CAT_WRAP);
			  continue;
		  }

		  if(oneToken.equalsIgnoreCase(encodedStrings[34])) {
			  enabledOptions.set(Debug.OPTS_CAT_MIC);
			  continue;
		  }

		  if( oneToken.equalsIgnoreCase(encodedStrings[26]) || oneToken.equalsIgnoreCase(encodedStrings[19])) {
			  enabledOptions.set(Debug.OPTS_CAT_MARSHAL);
			  continue;
		  }

		  if((oneToken.equalsIgnoreCase(encodedStrings[30])) || (oneToken.equalsIgnoreCase(encodedStrings[24]))) {
			  enabledOptions.set(Debug.OPTS_CAT_UNMARSHAL);
			  continue;
		  }

		   if(oneToken.equalsIgnoreCase(encodedStrings[25]) || oneToken.equalsIgnoreCase(encodedStrings[15])
				   || oneToken.equalsIgnoreCase(encodedStrings[21]) || oneToken.equalsIgnoreCase(encodedStrings[27])) {
			    enabledOptions.set(Debug.OPTS_CAT_PROVIDER);
			    continue;
		   }

		  if (oneToken.equalsIgnoreCase(encodedStrings[28]) || oneToken.equalsIgnoreCase(encodedStrings[29])
				  || oneToken.equalsIgnoreCase(encodedStrings[31]) || oneToken.equalsIgnoreCase(encodedStrings[17])) {
			  enabledOptions.set(Debug.OPTS_CAT_CREDENTIAL);
			  continue;
		  }

		  if(oneToken.equalsIgnoreCase(encodedStrings[18])) {
			  enabledOptions.set(Debug.OPTS_CAT_QOP);
			  continue;
		  }

		   // Prints the help text and ends the whole JVM with status 1.
		   if (oneToken.equalsIgnoreCase(encodedStrings[36])) {
		   	System.out.println(helpText);
    		System.out.flush();
    		System.exit(1);
		   }
	   }

       if( enabledOptions.isEmpty()) {
	    	// nothing recognized: fall back to the application category
	    	 enabledOptions.set( Debug.OPTS_CAT_APPLICATION);
       }
     }

     /**
      * Starts from the default encodedStrings[0] and replaces it with a cut of the package
      * implementation version of the named class. Any exception, such as a missing class, a null
      * package or a null version, keeps the default.
      */
     private static String getVersion(String className) {
		String version = encodedStrings[0];
		try {
			String versionNumber = (Class.forName(className).getPackage()).getImplementationVersion();
			version = versionNumber.substring(versionNumber.indexOf("") + 1);
		} catch (Exception exception) {}
		return version;
     }

     // first step of the string decoding: single characters are masked with '/'
     private static char[] xorChars(String s) {
        // toCharArray gives a new array, which decode then changes in place. Arrays longer than
        // one character pass through unchanged.
        char ac[] = s.toCharArray();
        if (ac.length == 1)
            ac[0] ^= '/';

        return ac;
    }

    // second step of the string decoding: a five byte repeating xor key
    private static String decode(char ac[]) {
        // Position i is XORed with key entry i % 5, so the key repeats every five characters. For
        // example, index 7 gives 7 % 5 = 2 and uses 49.
        for (int i = 0; i < ac.length; i++) {
            int k;
            switch (i % 5) {
            case 0:
                k = 6;
                break;
            case 1:
                k = 106;
                break;
            case 2:
                k = 49;
                break;
            case 3:
                k = 80;
                break;
            default:
                k = 47;
                break;
            }
            ac[i] = (char)(ac[i] ^ k);
        }

        // Interning makes equal decoded strings share one instance.
        return (new String(ac)).intern();
    }
}
