package unnamed;

/**
 * Static helpers that append page fragments to a StringBuilder. Most of them choose between a CDN
 * tag carrying an integrity hash and a local copy under res/. The CDN tag is used only when useCdn
 * is set and the "usecdn4static" config flag is enabled.
 */
public class CountryOptions extends CountryFieldBase {
  /**
   * Opens html and head but closes neither. writeHeadEnd must follow once the title, meta and link
   * tags have been written.
   */
  public static void writeHtmlStart(StringBuilder sb, RequestContext iU) {
    write(sb, "<!DOCTYPE html>"
        +"<html ><head>"
        +"<link rel='SHORTCUT ICON' href=\"res/img/icon.png\" />");
  }

  public static void writeTitle(StringBuilder sb, RequestContext iU, String title ) {
    // A null title falls back to iU.pageTitle.
    write(sb, "<title>"+(title==null?iU.pageTitle:title)+"</title>");
  }
  public static void writeMetaTags(StringBuilder sb, RequestContext iU) {
    write(sb, "<meta charset=\"utf-8\">"
        +"<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">"
        +"<meta content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no, shrink-to-fit=no\" name=\"viewport\">"
         +"<meta http-equiv=\"cache-control\" content=\"max-age=0\" />"
    +"<meta http-equiv=\"cache-control\" content=\"no-cache\" />"
    +"<meta http-equiv=\"expires\" content=\"0\" />"
     +"<meta http-equiv=\"pragma\" content=\"no-cache\" />"
       
        
       +"");
  }
  public static void writeHeadEnd(StringBuilder sb, RequestContext iU) {
     write(sb, "</head>");
  }

  public static void writeJquery(StringBuilder sb, RequestContext iU) {
      // The integrity hash must match the exact CDN file byte for byte. If the URL's version
      // changes without a new hash, the browser refuses the script.
      write(sb,useCdn && iU.config.isEnabled("usecdn4static") ? 
              "<script src=\"//cdnjs.cloudflare.com/ajax/libs/jquery/3.4.1/jquery.min.js\" integrity=\"sha256-CSXorXvZcTkaix6Yvo6HppcZGetbYMGWSFlBw8HfCJo=\" crossorigin=\"anonymous\"></script>"
              :"<script src=\"res/js/jquery-3.4.1.min.js\" ></script>");
  }

  public static void writeCryptoJs(StringBuilder sb, RequestContext iU) {
     
      
      
      write(sb, useCdn && iU.config.isEnabled("usecdn4static") ?
              "<script async  src=\"//cdnjs.cloudflare.com/ajax/libs/crypto-js/3.1.9-1/crypto-js.min.js\" integrity=\"sha256-u6BamZiW5tCemje2nrteKC2KoLIKX9lKPSpvCkOhamw=\" crossorigin=\"anonymous\"></script>"
              :"<script async  src=\"res/js/crypto-js.3.1.9-1.min.js\" ></script>");
  }

  public static void writeTableFilter(StringBuilder sb, RequestContext iU) {

      write(sb, "<script async  src=\"res/js/tablefilter.js?id=2\" ></script>");
  }
  /**
   * Writes, in order, the optional Babel polyfill, the dexieOptions global, the optional IndexedDB
   * shim, Dexie, and then the Cache API handling. osName and browserName must be non-null, since
   * equalsIgnoreCase is called on them.
   */
  public static void writePolyfills(StringBuilder sb, RequestContext iU) {


   String osName=iU.osName;
   String browserName=iU.browserName;
    float versionnumber=iU.browserVersion;
    
    // older browsers get the babel polyfill
    if((osName.equalsIgnoreCase("mac") && browserName.equalsIgnoreCase("Safari") 
      && versionnumber<10.1  )
     || (osName.equalsIgnoreCase("iphone_mac") && browserName.equalsIgnoreCase("Safari") 
      && versionnumber<10.3  )
     || (osName.equalsIgnoreCase("ipad_mac") && browserName.equalsIgnoreCase("Safari") 
      && versionnumber<10.3  )
     || (osName.equalsIgnoreCase("iphone_mac") && browserName.equalsIgnoreCase("ChromeIOS") 
      && versionnumber<10.3  )
     || (osName.equalsIgnoreCase("ipad_mac") && browserName.equalsIgnoreCase("ChromeIOS") 
      && versionnumber<10.3  )
     || (osName.equalsIgnoreCase("iphone_mac") && browserName.equalsIgnoreCase("FirefoxIOS") 
      && versionnumber<10.3  )
     || (osName.equalsIgnoreCase("ipad_mac") && browserName.equalsIgnoreCase("FirefoxIOS") 
      && versionnumber<10.3  )
     
     ||(browserName.equalsIgnoreCase("Firefox")  
      && versionnumber<44.0f  )
     ||(browserName.equalsIgnoreCase("Chrome")  
      && versionnumber<42.0f  )
     ||(browserName.equalsIgnoreCase("Opera")  
        && versionnumber<29.0f  )
    ||(browserName.equalsIgnoreCase("Edge") )
     ||(browserName.equalsIgnoreCase("IE") )
     
     
       )
   {
      write(sb, useCdn && iU.config.isEnabled("usecdn4static") ?
              "<script src=\"//cdnjs.cloudflare.com/ajax/libs/babel-polyfill/7.4.4/polyfill.min.js\" integrity=\"sha256-lu1gm0Fb5u5n6tuNLefOZNE96ckovOjhNzvsl+Iz50w=\" crossorigin=\"anonymous\"></script>"
              :"<script   src=\"res/js/babelpolyfill7.0.0.min.js\" ></script>");     
    }
     
  
      
    // Declared before the shim block so that dexieOptions exists even when the shim is not loaded.
    // The shim block overwrites it.
    write(sb,"<script>var dexieOptions={}</script>");
    
    // these browsers use the IndexedDB shim
    if((osName.equalsIgnoreCase("mac") && browserName.equalsIgnoreCase("Safari") 
      && versionnumber<8.0f  )
     || (osName.equalsIgnoreCase("iphone_mac") && browserName.equalsIgnoreCase("Safari") 
      && versionnumber<8.0f  )
     || (osName.equalsIgnoreCase("ipad_mac") && browserName.equalsIgnoreCase("Safari") 
      && versionnumber<8.0f  )
     || (osName.equalsIgnoreCase("iphone_mac") && browserName.equalsIgnoreCase("ChromeIOS") 
      && versionnumber<9.0f  )
     || (osName.equalsIgnoreCase("ipad_mac") && browserName.equalsIgnoreCase("ChromeIOS") 
      && versionnumber<9.0f  )
     || (osName.equalsIgnoreCase("iphone_mac") && browserName.equalsIgnoreCase("FirefoxIOS") 
      && versionnumber<9.0f  )
     || (osName.equalsIgnoreCase("ipad_mac") && browserName.equalsIgnoreCase("FirefoxIOS") 
      && versionnumber<9.0f  )
     
     ||( browserName.equalsIgnoreCase("Chrome")  
      && versionnumber<24.0f  )
     ||( browserName.equalsIgnoreCase("Opera")  
      && versionnumber<15.0f  )
       )
   {
      // This must come before the Dexie tag below so that dexieOptions already points at the shim
      // when page code uses Dexie.
      write(sb, (useCdn && iU.config.isEnabled("usecdn4static") ?
              "<script src=\"//cdnjs.cloudflare.com/ajax/libs/IndexedDBShim/4.1.0/indexeddbshim.min.js\" integrity=\"sha256-8yyvmAKUiUS+MiS5afva+EWO74OeEWps/1G4Jtprqk8=\" crossorigin=\"anonymous\"></script>"
              :"<script   src=\"res/js/indexeddbshim3.9.0.min.js\" ></script>\n")   +"<script> "
             +"window.shimIndexedDB.__useShim();"
              + "window.shimIndexedDB.__setConfig('useSQLiteIndexes',true);"
              +"dexieOptions={ "
              + "indexedDB: window.shimIndexedDB"
              +",IDBKeyRange: window.IDBKeyRange"
              +"}"
              +"</script>\n"               
               
              );

    }
     // Dexie is written for every browser, whether or not the shim was loaded.
     write(sb, useCdn && iU.config.isEnabled("usecdn4static") ?
              "<script   src=\"//cdnjs.cloudflare.com/ajax/libs/dexie/2.0.4/dexie.min.js\" integrity=\"sha256-ubffRsoh9QK5xJC/u3s3drtGFBZUHBm9bHFRzYvtkJI=\" crossorigin=\"anonymous\"></script>"
              :"<script   src=\"res/js/dexie2.0.4.min.js\" ></script>")   ;
      
      

    // these browsers always load the Cache API polyfill
    if((osName.equalsIgnoreCase("mac") && browserName.equalsIgnoreCase("Safari") 
      && versionnumber<11.1  )
     || (osName.equalsIgnoreCase("iphone_mac") && browserName.equalsIgnoreCase("Safari") 
      && versionnumber<11.4  )
     || (osName.equalsIgnoreCase("ipad_mac") && browserName.equalsIgnoreCase("Safari") 
      && versionnumber<11.4  )
     || (osName.equalsIgnoreCase("iphone_mac") && browserName.equalsIgnoreCase("ChromeIOS") 
      && versionnumber<11.4  )
     || (osName.equalsIgnoreCase("ipad_mac") && browserName.equalsIgnoreCase("ChromeIOS") 
      && versionnumber<11.4  )
     || (osName.equalsIgnoreCase("iphone_mac") && browserName.equalsIgnoreCase("FirefoxIOS") 
      && versionnumber<11.4  )
     || (osName.equalsIgnoreCase("ipad_mac") && browserName.equalsIgnoreCase("FirefoxIOS") 
      && versionnumber<11.4  )
     ||(browserName.equalsIgnoreCase("Firefox")  
      && versionnumber<44.0f  )
     ||(browserName.equalsIgnoreCase("Chrome")  
      && versionnumber<42.0f  )
     ||(browserName.equalsIgnoreCase("Opera")  
        && versionnumber<32.0f  )
     ||( browserName.equalsIgnoreCase("Edge")   && versionnumber<16.0f  )
    ||( browserName.equalsIgnoreCase("IE") )
       )
   {
      write(sb,"<script   src=\"res/js/fetch_caches_dex_polyfill.js\" ></script>");
    }
    else
    {
        // With the CDN enabled and polyfills not disabled, the native caches object is trusted
        // without testing it. This branch is the method's last step, so the return skips nothing.
        if(useCdn && !polyfillDisabled ){
             write(sb, "<script >\n var caches_=caches;\n</script >\n");
            return;
        }
        // check at runtime that caches works, else load the polyfill
        write(sb, "<script >\n var caches_;\n"
                +"setTimeout(function(){\n"
                +"try{if (caches){ \n"
      +"caches.open('test1').then(function (cache) {  \n"
      +"caches_=caches;\n"
      + "}).catch(function(err){\n"
     +" console.log(err);\n"
              +"console.log('11 caches not defined so loading polyfill for it')\n"
      +"pU.loadJavascript('','res/js/fetch_caches_dex_polyfill.js',false);\n"
      + "  });"
               +"}\n"
              + "}catch(error){\n"
       +"       console.log(error);\n"
              +"console.log('caches not defined so loading polyfill for it')\n"
               +"pU.loadJavascript('','res/js/fetch_caches_dex_polyfill.js',false);\n"
      + "}\n"
    + "} ,2500);\n"
                 +"</script >\n");
    }
  }

  public static void writeFullCalendar(StringBuilder sb, RequestContext iU) {
      write(sb,useCdn && iU.config.isEnabled("usecdn4static") ?
              "<script async src=\"//cdnjs.cloudflare.com/ajax/libs/fullcalendar/3.10.0/fullcalendar.min.js\" integrity=\"sha256-4+rW6N5lf9nslJC6ut/ob7fCY2Y+VZj2Pw/2KdmQjR0=\" crossorigin=\"anonymous\"></script>"
      + "<link rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/fullcalendar/3.10.0/fullcalendar.min.css\" integrity=\"sha256-9VgA72/TnFndEp685+regIGSD6voLveO2iDuWhqTY3g=\" crossorigin=\"anonymous\" />"
    +"<link rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/fullcalendar/3.10.0/fullcalendar.print.min.css\" media='print' integrity=\"sha256-JYJWCNB1pXBwUngem7hITwB6SdmCGkhewhKS8NL1A8A=\" crossorigin=\"anonymous\" />"
      :"<script async  src=\"res/js/fullcalendar.min.js\" ></script>"
        + "<link rel=\"stylesheet\" href=\"res/css/fullcalendar.min.css\" >"
        + "<link rel=\"stylesheet\" href=\"res/css/fullcalendar.print.min.css\" media='print' >"
       );
  }

  public static void writeFontAwesome(StringBuilder sb, RequestContext iU) {

       write(sb,useCdn && iU.config.isEnabled("usecdn4static") ?
              "<link rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/font-awesome/4.7.0/css/font-awesome.min.css\" integrity=\"sha256-eZrrJcwDc/3uDhsdt61sL2oOBY362qM3lon1gyExkL0=\" crossorigin=\"anonymous\"/>"
              : "<link rel=\"stylesheet\" href=\"res/css/font-awesome4.7.0.min.css\" >"
               );
  }

  public static void writeFonts(StringBuilder sb, RequestContext iU) {
   // Order of output: Font Awesome, then Source Sans Pro, then the Summernote CSS. The Summernote
   // CSS also brings in KaTeX CSS when editorMode is 2.
   writeFontAwesome( sb,  iU);
               write(sb,(useCdn && iU.config.isEnabled("usecdn4static") ? 
              "<link type=\"text/css\" rel=\"stylesheet\" "
              + "href=\"//fonts.googleapis.com/css?family=Source+Sans+Pro:300,400,600,700,300italic,400italic,600italic\">"
                :"<link rel=\"stylesheet\" href=\"res/css/source-sans-pro-v11.css\">")
              
              );
    writeSummernoteCss( sb,  iU);
  }

  /**
   * When byMediaForOlderSafari is true, the link gets media="screen" in both the CDN and the local
   * form.
   */
  public static void writeBootstrapCss(StringBuilder sb, RequestContext iU,boolean byMediaForOlderSafari) {

    write(sb,  
        (useCdn && iU.config.isEnabled("usecdn4static") ? 
              "<link "+(byMediaForOlderSafari?"media=\"screen\"":"")+" rel=\"stylesheet\" " 
                + "href=\"//cdnjs.cloudflare.com/ajax/libs/twitter-bootstrap/3.4.1/css/bootstrap.min.css\" "
                +"integrity=\"sha256-bZLfwXAP04zRMK2BjiO8iu9pf4FbLqX6zitd+tIvLhE=\" "
                +"crossorigin=\"anonymous\" />"
                :"    <link "+(byMediaForOlderSafari?"media=\"screen\"":"")+" rel=\"stylesheet\" href=\"res/css/bootstrap3.3.7.min.css\" />") +   "") ;
  }

  public static void writeStyleCss(StringBuilder sb, RequestContext iU) {
    writeBootstrapCss( sb,  iU,false);

    // versionQuery is appended directly to the file name, so it has to carry its own leading "?".
    write(sb,"<link rel=\"stylesheet\" href=\"res/css/style_3.0.css"+iU.versionQuery+"\" />" +"");
  }

  public static void writePluginCss(StringBuilder sb, RequestContext iU) {
    
    
    
    // The select2 and datetimepicker sheets follow the CDN switch. skins_3.0.css is always local.
    write(sb,  
        (useCdn && iU.config.isEnabled("usecdn4static") ? 
                "<link rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/select2/4.0.7/css/select2.min.css\" "
           +"integrity=\"sha256-MeSf8Rmg3b5qLFlijnpxk6l+IJkiR91//YGPCrCmogU=\" "
           +"crossorigin=\"anonymous\" />"
           +"<link rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/bootstrap-datetimepicker/4.17.47/css/bootstrap-datetimepicker.min.css\" "
        +"integrity=\"sha256-yMjaV542P+q1RnH6XByCPDfUFhmOafWbeLPmqKh11zo=\" "
        +"crossorigin=\"anonymous\" />"
                :
        "<link rel=\"stylesheet\" href=\"res/css/select2.min.css\" />  \n"
           +"<link rel=\"stylesheet\" href=\"res/css/bootstrap-datetimepicker.min.css\" />  \n")
    + "<link rel=\"stylesheet\" href=\"res/css/skins_3.0.css\" />"
    
    +(iU.labMode?"<link rel=\"stylesheet\" href=\"res/css/lab.css"+iU.versionQuery+"&_j="+cacheBustToken()+"\" />" :"")
       
    + "");
  }

  
  /**
   * This method does not write jQuery. The inline script calls $(document), so jQuery must already
   * be on the page. On document ready, every textarea.htmleditable becomes an editor with a
   * default height of 200. The $.summernote check skips this when the deferred editor script did
   * not load.
   */
  public static void writeSummernoteEditor(StringBuilder sb,RequestContext iU){
      writeBootstrapCss( sb,  iU,true);
      CountryOptions.writeSummernoteCss( sb,  iU);
      writeBootstrapJs( sb,  iU);
      writeSummernoteScript(sb, iU);
   write(sb,"<script>"
   +"summernote_editor=function(selector_,height_){"
    +"    if(height_===undefined) height_=200; "
    +"  selector_.summernote({"
    +"      height: height_, "
              + "      shortcuts: false, "
              +"       toolbar: [ "
              +"          ['style', ['style','undo','redo']], "
              +"           ['color', ['color']], "
              +"           ['formarts', ['bold', 'italic', 'underline', 'strikethrough','superscript','subscript']], "
              +"           ['font', ['fontname','fontsize']], "
              
              +"           ['para', ['ul', 'ol', 'paragraph']], "
              
              +"           ['table', ['table','hr']], "
              +"           ['insert', ['link','picture','video']], "
              + "           ['code', ['math','codeview']] "
           
              +"     ] "
              
            +"     });"
    +"}; "
              +"$(document).ready(function(){\n"
   +" if($.summernote ) "
            +"{"
   +"     $('textarea.htmleditable').each(function(){"
   +"         summernote_editor($(this));"
   +"     });"
   +" }"
    + "});\n"
   +"</script>");
              
        
  }
  /**
   * The "../" prefix applies only to the local path. The CDN link ignores byMediaForOlderSafari
   * and is always media="screen".
   */
  public static void writeKatexCss(StringBuilder sb, RequestContext iU, boolean byMediaForOlderSafari){
       write(sb ,useCdn && iU.config.isEnabled("usecdn4static") ? 
              "<link media=\"screen\" rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/KaTeX/0.11.1/katex.min.css\" >"
              : "<link media=\"screen\" rel=\"stylesheet\" href=\""+ (byMediaForOlderSafari?"../":"") 
               +"res/css/katex.0.11.1.min.css\" >")    ; 
  }
  
  public static void writeSummernoteCss(StringBuilder sb, RequestContext iU){
      
      write(sb,useCdn && iU.config.isEnabled("usecdn4static") ? 
              "<link media=\"screen\" rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/summernote/0.8.12/summernote.css\" "
                    +"integrity=\"sha256-f/v2ew/bb0v4el1ALE7bOoXGUDWGk2k+dkPLo3JPhLw=\" "
                    +"crossorigin=\"anonymous\" />"
              : "<link media=\"screen\" rel=\"stylesheet\" href=\"res/css/summernote.min.css\" >"); 
      // editorMode 2 is the math mode, matching writeSummernoteScript, which adds summernote-math
      // and KaTeX scripts for the same value.
      if(iU.editorMode==2) writeKatexCss(sb,  iU,false);                
       
  }
  public static void writeBootstrapJs(StringBuilder sb, RequestContext iU){
      write(sb,(useCdn && iU.config.isEnabled("usecdn4static") ? 
              
              "<script async src=\"//cdnjs.cloudflare.com/ajax/libs/twitter-bootstrap/3.4.1/js/bootstrap.min.js\" "
              + "integrity=\"sha256-nuL8/2cJ5NDSSwnKD8VqreErSWHtnEP9E7AySL+1ev4=\" "
              + "crossorigin=\"anonymous\"></script>"
              :"<script async  src=\"res/js/bootstrap3.3.7.min.js\"></script>")); 
  }
  /**
   * jQuery is written first and without async, so utils_c.js and any later inline code can use $.
   * Bootstrap and fastclick load async, so their run order is not fixed.
   */
  public static void writeUtilScripts(StringBuilder sb, RequestContext iU) {
     writeJquery(sb, iU);  
       writeBootstrapJs( sb, iU);
      write(sb,"<script async  src=\"res/js/fastclick.min.js\"></script>"
          +"<script src=\"res/js/utils_c.js"+iU.versionQuery+"\"></script>");
  }

  public static void writeDateScripts(StringBuilder sb, RequestContext iU) {
      
      // moment is loaded without async in both branches, because the inline script below calls it
      // as soon as it is parsed. pU and UserPreferences must already be defined, or that script
      // throws.
      write(sb,  (useCdn && iU.config.isEnabled("usecdn4static") ? 
        "<script src=\"//cdnjs.cloudflare.com/ajax/libs/moment.js/2.24.0/moment.min.js\" "
              + "integrity=\"sha256-4iQZ6BVL4qNKlQ27TExEhBN1HFPvAvAMbFavKKosSWQ=\" "
              + "crossorigin=\"anonymous\"></script>"
              :"<script src=\"res/js/moment_2.17.1.min.js\"></script>")
                
                +(useCdn && iU.config.isEnabled("usecdn4static") ? 
                "<script async src=\"//cdnjs.cloudflare.com/ajax/libs/select2/4.0.7/js/select2.min.js\" "
              + "integrity=\"sha256-GHC3xFbrevQ0aRcWg5JElUOncXYXxTtMOuA74cWAPTw=\" "
              + "crossorigin=\"anonymous\"></script>"
                :"<script async src=\"res/js/select2.full.min.js\"></script>")
                
                
     + (useCdn && iU.config.isEnabled("usecdn4static") ? 
                 "<script async src=\"//cdnjs.cloudflare.com/ajax/libs/bootstrap-datetimepicker/4.17.47/js/bootstrap-datetimepicker.min.js\" "
       +"integrity=\"sha256-5YmaxAwMjIpMrVlK84Y/+NjCpKnFYa8bWWBbUHSBGfU=\" "
       +"crossorigin=\"anonymous\"></script>"
              :"<script async src=\"res/js/bootstrap-datetimepicker.min.js\"></script>")
                
              +"<script >"

                + "if(UserPreferences.DateFormart && UserPreferences.DateSimple)\n"
        + "dateformartpassable2=moment(UserPreferences.DateSimple,UserPreferences.DateFormart)>0;\n"
                + "pU.TZone='"+iU.timeZone+"';\n"
                 + "pU.moment=function(arg1,arg2){ return moment.utc(arg1,arg2).utcOffset(pU.TZone);};\n"               
        + ""

               +"</script>"
                + (useCdn && iU.config.isEnabled("usecdn4static") ?

                        "<script src=\"//cdnjs.cloudflare.com/ajax/libs/apexcharts/3.8.6/apexcharts.min.js\" "
              + "integrity=\"sha256-fPasH9WrBndkSzQggD2jDhtCOJ8MapJPWFDUjLGPNPM=\" "
              + "crossorigin=\"anonymous\"></script>"
       : "<script async  src=\"res/js/apexcharts3.8.6.min.js\"></script>"
               )
                + "<script async  src=\"res/js/apexcharts_w_3_0.js?__1=2\"></script>")   ;

       // This writes the Summernote scripts again. Callers that also use writeSummernoteEditor get
       // the tags twice.
       writeSummernoteScript(sb, iU);
  }

  public static void writeKatexScript(StringBuilder sb, RequestContext iU, boolean byMediaForOlderSafari){
       write(sb, (useCdn && iU.config.isEnabled("usecdn4static") ? 
              "<script async defer src=\"//cdnjs.cloudflare.com/ajax/libs/KaTeX/0.11.1/katex.min.js\" ></script>"
              : "<script async defer src=\""+ (byMediaForOlderSafari?"../":"") +"res/js/katex.0.11.1.min.js\"></script>"));  
      // The contents of renderlatex.js, read from iU.resourceBase, run inline as soon as they are
      // parsed. KaTeX above is async defer, so it may not be loaded yet at that point.
      HtmlResources.append(sb,"<script>");
   HtmlResources.appendFile(sb,"res/js/renderlatex.js", true,iU.resourceBase);

   HtmlResources.append(sb,"</script>");
  }
  

  public static void writeSummernoteScript(StringBuilder sb, RequestContext iU){
      
           // The script is written with defer, so it runs before DOMContentLoaded. This is what
           // lets the document-ready initialisation in writeSummernoteEditor find $.summernote.
           write(sb,(useCdn && iU.config.isEnabled("usecdn4static") ? 
              "<script defer src=\"//cdnjs.cloudflare.com/ajax/libs/summernote/0.8.12/summernote.min.js\" "+"integrity=\"sha256-Q4K0T9IUORjpebn9dIu9szj2Rgn7GmLF+S3RjgM8aXw=\" "+"crossorigin=\"anonymous\"></script>"
              : "<script defer src=\"res/js/summernote.min.js\"></script>"));  
       if(iU.editorMode==2) write(sb,"<script  defer src=\"res/js/summernote-math.js\"></script>");
       if(iU.editorMode==2) writeKatexScript(sb,  iU,false);

  }
 /**
  * Opens body and div.wrapper. The caller must close both.
  */
 public static void writeBodyStart(StringBuilder sb, RequestContext iU) {
    write(sb,"<body class=\""+iU.bodyClass()+" sidebar-collapse sidebar-mini bodysdimode\">"
    +"<div class=\"wrapper\">");
  }
  
}
