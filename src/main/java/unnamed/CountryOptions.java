package unnamed;

import static unnamed.ApplicationHelper.*;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import javax.servlet.http.HttpServletRequest;
import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONObject;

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
  public static void writeHtmlStart(StringBuilder sb, RequestContext context) {
    write(sb, "<!DOCTYPE html>"
        +"<html ><head>"
        +"<link rel='SHORTCUT ICON' href=\"res/img/icon.png\" />");
  }

  public static void writeTitle(StringBuilder sb, RequestContext context, String title ) {
    // A null title falls back to context.pageTitle.
    write(sb, "<title>"+(title==null?context.pageTitle:title)+"</title>");
  }
  public static void writeMetaTags(StringBuilder sb, RequestContext context) {
    write(sb, "<meta charset=\"utf-8\">"
        +"<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">"
        +"<meta content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no, shrink-to-fit=no\" name=\"viewport\">"
         +"<meta http-equiv=\"cache-control\" content=\"max-age=0\" />"
    +"<meta http-equiv=\"cache-control\" content=\"no-cache\" />"
    +"<meta http-equiv=\"expires\" content=\"0\" />"
     +"<meta http-equiv=\"pragma\" content=\"no-cache\" />"
       
        
       +"");
  }
  public static void writeHeadEnd(StringBuilder sb, RequestContext context) {
     write(sb, "</head>");
  }

  public static void writeJquery(StringBuilder sb, RequestContext context) {
      // The integrity hash must match the exact CDN file byte for byte. If the URL's version
      // changes without a new hash, the browser refuses the script.
      write(sb,useCdn && context.config.isEnabled("usecdn4static") ? 
              "<script src=\"//cdnjs.cloudflare.com/ajax/libs/jquery/3.4.1/jquery.min.js\" integrity=\"sha256-CSXorXvZcTkaix6Yvo6HppcZGetbYMGWSFlBw8HfCJo=\" crossorigin=\"anonymous\"></script>"
              :"<script src=\"res/js/jquery-3.4.1.min.js\" ></script>");
  }

  public static void writeCryptoJs(StringBuilder sb, RequestContext context) {
     
      
      
      write(sb, useCdn && context.config.isEnabled("usecdn4static") ?
              "<script async  src=\"//cdnjs.cloudflare.com/ajax/libs/crypto-js/3.1.9-1/crypto-js.min.js\" integrity=\"sha256-u6BamZiW5tCemje2nrteKC2KoLIKX9lKPSpvCkOhamw=\" crossorigin=\"anonymous\"></script>"
              :"<script async  src=\"res/js/crypto-js.3.1.9-1.min.js\" ></script>");
  }

  public static void writeTableFilter(StringBuilder sb, RequestContext context) {

      write(sb, "<script async  src=\"res/js/tablefilter.js?id=2\" ></script>");
  }
  /**
   * Writes, in order, the optional Babel polyfill, the dexieOptions global, the optional IndexedDB
   * shim, Dexie, and then the Cache API handling. osName and browserName must be non-null, since
   * equalsIgnoreCase is called on them.
   */
  public static void writePolyfills(StringBuilder sb, RequestContext context) {


   String osName=context.osName;
   String browserName=context.browserName;
    float versionnumber=context.browserVersion;
    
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
      write(sb, useCdn && context.config.isEnabled("usecdn4static") ?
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
      write(sb, (useCdn && context.config.isEnabled("usecdn4static") ?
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
     write(sb, useCdn && context.config.isEnabled("usecdn4static") ?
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

  public static void writeFullCalendar(StringBuilder sb, RequestContext context) {
      write(sb,useCdn && context.config.isEnabled("usecdn4static") ?
              "<script async src=\"//cdnjs.cloudflare.com/ajax/libs/fullcalendar/3.10.0/fullcalendar.min.js\" integrity=\"sha256-4+rW6N5lf9nslJC6ut/ob7fCY2Y+VZj2Pw/2KdmQjR0=\" crossorigin=\"anonymous\"></script>"
      + "<link rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/fullcalendar/3.10.0/fullcalendar.min.css\" integrity=\"sha256-9VgA72/TnFndEp685+regIGSD6voLveO2iDuWhqTY3g=\" crossorigin=\"anonymous\" />"
    +"<link rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/fullcalendar/3.10.0/fullcalendar.print.min.css\" media='print' integrity=\"sha256-JYJWCNB1pXBwUngem7hITwB6SdmCGkhewhKS8NL1A8A=\" crossorigin=\"anonymous\" />"
      :"<script async  src=\"res/js/fullcalendar.min.js\" ></script>"
        + "<link rel=\"stylesheet\" href=\"res/css/fullcalendar.min.css\" >"
        + "<link rel=\"stylesheet\" href=\"res/css/fullcalendar.print.min.css\" media='print' >"
       );
  }

  public static void writeFontAwesome(StringBuilder sb, RequestContext context) {

       write(sb,useCdn && context.config.isEnabled("usecdn4static") ?
              "<link rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/font-awesome/4.7.0/css/font-awesome.min.css\" integrity=\"sha256-eZrrJcwDc/3uDhsdt61sL2oOBY362qM3lon1gyExkL0=\" crossorigin=\"anonymous\"/>"
              : "<link rel=\"stylesheet\" href=\"res/css/font-awesome4.7.0.min.css\" >"
               );
  }

  public static void writeFonts(StringBuilder sb, RequestContext context) {
   // Order of output: Font Awesome, then Source Sans Pro, then the Summernote CSS. The Summernote
   // CSS also brings in KaTeX CSS when editorMode is 2.
   writeFontAwesome( sb,  context);
               write(sb,(useCdn && context.config.isEnabled("usecdn4static") ? 
              "<link type=\"text/css\" rel=\"stylesheet\" "
              + "href=\"//fonts.googleapis.com/css?family=Source+Sans+Pro:300,400,600,700,300italic,400italic,600italic\">"
                :"<link rel=\"stylesheet\" href=\"res/css/source-sans-pro-v11.css\">")
              
              );
    writeSummernoteCss( sb,  context);
  }

  /**
   * When byMediaForOlderSafari is true, the link gets media="screen" in both the CDN and the local
   * form.
   */
  public static void writeBootstrapCss(StringBuilder sb, RequestContext context,boolean byMediaForOlderSafari) {

    write(sb,  
        (useCdn && context.config.isEnabled("usecdn4static") ? 
              "<link "+(byMediaForOlderSafari?"media=\"screen\"":"")+" rel=\"stylesheet\" " 
                + "href=\"//cdnjs.cloudflare.com/ajax/libs/twitter-bootstrap/3.4.1/css/bootstrap.min.css\" "
                +"integrity=\"sha256-bZLfwXAP04zRMK2BjiO8iu9pf4FbLqX6zitd+tIvLhE=\" "
                +"crossorigin=\"anonymous\" />"
                :"    <link "+(byMediaForOlderSafari?"media=\"screen\"":"")+" rel=\"stylesheet\" href=\"res/css/bootstrap3.3.7.min.css\" />") +   "") ;
  }

  public static void writeStyleCss(StringBuilder sb, RequestContext context) {
    writeBootstrapCss( sb,  context,false);

    // versionQuery is appended directly to the file name, so it has to carry its own leading "?".
    write(sb,"<link rel=\"stylesheet\" href=\"res/css/style_3.0.css"+context.versionQuery+"\" />" +"");
  }

  public static void writePluginCss(StringBuilder sb, RequestContext context) {
    
    
    
    // The select2 and datetimepicker sheets follow the CDN switch. skins_3.0.css is always local.
    write(sb,  
        (useCdn && context.config.isEnabled("usecdn4static") ? 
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
    
    +(context.labMode?"<link rel=\"stylesheet\" href=\"res/css/lab.css"+context.versionQuery+"&_j="+cacheBustToken()+"\" />" :"")
       
    + "");
  }

  
  /**
   * This method does not write jQuery. The inline script calls $(document), so jQuery must already
   * be on the page. On document ready, every textarea.htmleditable becomes an editor with a
   * default height of 200. The $.summernote check skips this when the deferred editor script did
   * not load.
   */
  public static void writeSummernoteEditor(StringBuilder sb,RequestContext context){
      writeBootstrapCss( sb,  context,true);
      CountryOptions.writeSummernoteCss( sb,  context);
      writeBootstrapJs( sb,  context);
      writeSummernoteScript(sb, context);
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
  public static void writeKatexCss(StringBuilder sb, RequestContext context, boolean byMediaForOlderSafari){
       write(sb ,useCdn && context.config.isEnabled("usecdn4static") ? 
              "<link media=\"screen\" rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/KaTeX/0.11.1/katex.min.css\" >"
              : "<link media=\"screen\" rel=\"stylesheet\" href=\""+ (byMediaForOlderSafari?"../":"") 
               +"res/css/katex.0.11.1.min.css\" >")    ; 
  }
  
  public static void writeSummernoteCss(StringBuilder sb, RequestContext context){
      
      write(sb,useCdn && context.config.isEnabled("usecdn4static") ? 
              "<link media=\"screen\" rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/summernote/0.8.12/summernote.css\" "
                    +"integrity=\"sha256-f/v2ew/bb0v4el1ALE7bOoXGUDWGk2k+dkPLo3JPhLw=\" "
                    +"crossorigin=\"anonymous\" />"
              : "<link media=\"screen\" rel=\"stylesheet\" href=\"res/css/summernote.min.css\" >"); 
      // editorMode 2 is the math mode, matching writeSummernoteScript, which adds summernote-math
      // and KaTeX scripts for the same value.
      if(context.editorMode==2) writeKatexCss(sb,  context,false);                
       
  }
  public static void writeBootstrapJs(StringBuilder sb, RequestContext context){
      write(sb,(useCdn && context.config.isEnabled("usecdn4static") ? 
              
              "<script async src=\"//cdnjs.cloudflare.com/ajax/libs/twitter-bootstrap/3.4.1/js/bootstrap.min.js\" "
              + "integrity=\"sha256-nuL8/2cJ5NDSSwnKD8VqreErSWHtnEP9E7AySL+1ev4=\" "
              + "crossorigin=\"anonymous\"></script>"
              :"<script async  src=\"res/js/bootstrap3.3.7.min.js\"></script>")); 
  }
  /**
   * jQuery is written first and without async, so utils_c.js and any later inline code can use $.
   * Bootstrap and fastclick load async, so their run order is not fixed.
   */
  public static void writeUtilScripts(StringBuilder sb, RequestContext context) {
     writeJquery(sb, context);  
       writeBootstrapJs( sb, context);
      write(sb,"<script async  src=\"res/js/fastclick.min.js\"></script>"
          +"<script src=\"res/js/utils_c.js"+context.versionQuery+"\"></script>");
  }

  public static void writeDateScripts(StringBuilder sb, RequestContext context) {
      
      // moment is loaded without async in both branches, because the inline script below calls it
      // as soon as it is parsed. pU and UserPreferences must already be defined, or that script
      // throws.
      write(sb,  (useCdn && context.config.isEnabled("usecdn4static") ? 
        "<script src=\"//cdnjs.cloudflare.com/ajax/libs/moment.js/2.24.0/moment.min.js\" "
              + "integrity=\"sha256-4iQZ6BVL4qNKlQ27TExEhBN1HFPvAvAMbFavKKosSWQ=\" "
              + "crossorigin=\"anonymous\"></script>"
              :"<script src=\"res/js/moment_2.17.1.min.js\"></script>")
                
                +(useCdn && context.config.isEnabled("usecdn4static") ? 
                "<script async src=\"//cdnjs.cloudflare.com/ajax/libs/select2/4.0.7/js/select2.min.js\" "
              + "integrity=\"sha256-GHC3xFbrevQ0aRcWg5JElUOncXYXxTtMOuA74cWAPTw=\" "
              + "crossorigin=\"anonymous\"></script>"
                :"<script async src=\"res/js/select2.full.min.js\"></script>")
                
                
     + (useCdn && context.config.isEnabled("usecdn4static") ? 
                 "<script async src=\"//cdnjs.cloudflare.com/ajax/libs/bootstrap-datetimepicker/4.17.47/js/bootstrap-datetimepicker.min.js\" "
       +"integrity=\"sha256-5YmaxAwMjIpMrVlK84Y/+NjCpKnFYa8bWWBbUHSBGfU=\" "
       +"crossorigin=\"anonymous\"></script>"
              :"<script async src=\"res/js/bootstrap-datetimepicker.min.js\"></script>")
                
              +"<script >"

                + "if(UserPreferences.DateFormart && UserPreferences.DateSimple)\n"
        + "dateformartpassable2=moment(UserPreferences.DateSimple,UserPreferences.DateFormart)>0;\n"
                + "pU.TZone='"+context.timeZone+"';\n"
                 + "pU.moment=function(arg1,arg2){ return moment.utc(arg1,arg2).utcOffset(pU.TZone);};\n"               
        + ""

               +"</script>"
                + (useCdn && context.config.isEnabled("usecdn4static") ?

                        "<script src=\"//cdnjs.cloudflare.com/ajax/libs/apexcharts/3.8.6/apexcharts.min.js\" "
              + "integrity=\"sha256-fPasH9WrBndkSzQggD2jDhtCOJ8MapJPWFDUjLGPNPM=\" "
              + "crossorigin=\"anonymous\"></script>"
       : "<script async  src=\"res/js/apexcharts3.8.6.min.js\"></script>"
               )
                + "<script async  src=\"res/js/apexcharts_w_3_0.js?__1=2\"></script>")   ;

       // This writes the Summernote scripts again. Callers that also use writeSummernoteEditor get
       // the tags twice.
       writeSummernoteScript(sb, context);
  }

  public static void writeKatexScript(StringBuilder sb, RequestContext context, boolean byMediaForOlderSafari){
       write(sb, (useCdn && context.config.isEnabled("usecdn4static") ? 
              "<script async defer src=\"//cdnjs.cloudflare.com/ajax/libs/KaTeX/0.11.1/katex.min.js\" ></script>"
              : "<script async defer src=\""+ (byMediaForOlderSafari?"../":"") +"res/js/katex.0.11.1.min.js\"></script>"));  
      // The contents of renderlatex.js, read from context.resourceBase, run inline as soon as they are
      // parsed. KaTeX above is async defer, so it may not be loaded yet at that point.
      HtmlResources.append(sb,"<script>");
   HtmlResources.appendFile(sb,"res/js/renderlatex.js", true,context.resourceBase);

   HtmlResources.append(sb,"</script>");
  }
  

  public static void writeSummernoteScript(StringBuilder sb, RequestContext context){
      
           // The script is written with defer, so it runs before DOMContentLoaded. This is what
           // lets the document-ready initialisation in writeSummernoteEditor find $.summernote.
           write(sb,(useCdn && context.config.isEnabled("usecdn4static") ? 
              "<script defer src=\"//cdnjs.cloudflare.com/ajax/libs/summernote/0.8.12/summernote.min.js\" "+"integrity=\"sha256-Q4K0T9IUORjpebn9dIu9szj2Rgn7GmLF+S3RjgM8aXw=\" "+"crossorigin=\"anonymous\"></script>"
              : "<script defer src=\"res/js/summernote.min.js\"></script>"));  
       if(context.editorMode==2) write(sb,"<script  defer src=\"res/js/summernote-math.js\"></script>");
       if(context.editorMode==2) writeKatexScript(sb,  context,false);

  }
 /**
  * Opens body and div.wrapper. The caller must close both.
  */
 public static void writeBodyStart(StringBuilder sb, RequestContext context) {
    write(sb,"<body class=\""+context.bodyClass()+" sidebar-collapse sidebar-mini bodysdimode\">"
    +"<div class=\"wrapper\">");
  }
  



    public static void appendHeader(StringBuilder ot, UserSession y) {
        appendHtml(ot, "<header class=\"main-header\">"
                + "    <a  class=\"logo\"><span class=\"logo-mini\"><img id=\"companylogo1\" class=\"companylogo1\" src=\"getClientRes?ch=1&ID=" + y.getLogoResourceId() + "\" alt=\"" + htmlText(y.getCompanyName()) + "\"> </span><span class=\"logo-lg\"><img id=\"companylogo2\" class=\"companylogo1\" src=\"getClientRes?ch=1&ID=" + y.getLogoResourceId() + "\" alt=\"" + htmlText(y.getCompanyName()) + "\"> </span>"
                + "    </a>"
                + "    <nav class=\"navbar navbar--top\" role=\"navigation\">"
                + "<a  class=\"sidebar-toggle\" data-toggle=\"offcanvas\" role=\"button\">"
                + "<span class=\"sr-only\">" + localizeCaption(y, "Toggle navigation") + "</span>"
                + "</a>"
                + "    <a  class=\"logo2\"><span class=\"logo-mini\"><img id=\"companylogo3\" class=\"companylogo1\" src=\"getClientRes?ch=1&ID=" + y.getLogoResourceId() + "\" alt=\"" + htmlText(y.getCompanyName()) + "\"> </span>"
                + "    </a>"
                + "<div class=\"navbar-custom-menu\">"
                + "<ul class=\"nav navbar-nav\">"
                + ((!y.hasPermission(33)) ? "" : (
                "<li class=\"dropdown other-menu\"><a  class=\"\" onclick=\"pU.printSDI()\" title=\"" + localizeCaption(y, "Print") + "\">"
                + "<i class=\"fa fa-print\"></i>"
                + "</a>"
                + "</li>"))
                + "<li class=\"dropdown other-menu\">"
                + "<a  class=\"\" onclick=\"pU.reloadSinglePage()\" title=\"" + localizeCaption(y, "Reload") + "\">"
                + "<i class=\"fa fa-refresh\"></i>"
                + "</a>"
                + "</li>"
                + ((!y.hasPermission(33)) ? "" : (
                "          <li class=\"dropdown other-menu\"><a  class=\"dropdown-toggle\" data-toggle=\"dropdown\" title=\"" + localizeCaption(y, "Save-As") + "\">"
                + "<i class=\"fa fa-download\"></i>"
                + "</a>"
                + "<ul class=\"dropdown-menu\">"
                + "<li class=\"header\">" + localizeCaption(y, "Save-As") + "</li>"
                + "<li><a  onclick=\"pU.doSaveAs(4)\">" + localizeCaption(y, "Plain Text") + "</a></li>"
                + "<li><a  onclick=\"pU.doSaveAs(5)\">JSON</a></li>"
                + "<li><a  onclick=\"pU.doSaveAs(3)\">" + localizeCaption(y, "CSV (MS-Excel)") + " </a></li>"
                + "<li><a  onclick=\"pU.doSaveAs(0)\">" + localizeCaption(y, "PDF") + "</a></li>"
                + "</ul>"
                + "          </li>"))
                + ""
        );

        if (y.getIntSetting("NotificationAllowed") == 1 && y.hasPermission(145)) {
            appendHtml(ot, "          <li class=\"dropdown notifications-menu\" style=\"display:none\"><a  class=\"dropdown-toggle\" data-toggle=\"dropdown\"><i class=\"fa fa-bell-o\"></i><span class=\"label label-warning\"></span></a><ul class=\"dropdown-menu\"><li><ul class=\"menu\"></ul></li></ul>          </li>");
        }

        appendHtml(ot, "          <li class=\"dropdown user user-menu\"><a  class=\"dropdown-toggle\" data-toggle=\"dropdown\"><img src=\"" + y.getUserImageUrl() + "\" class=\"user-image\" alt=\"\"><span class=\"hidden-xs\">" + htmlText(y.getUserShortName()) + "</span></a>"
                + "<ul class=\"dropdown-menu\">"
                + "<!-- The user image in the menu -->"
                + "<li class=\"user-header\">"
                + "<img src=\"" + y.getUserImageUrl() + "\" class=\"img-circle\" alt=\"\">"
                + "<p>"
                + "                  " + htmlText(y.getUserFullName()) + "<small>" + y.getIdTypeLabel() + "-ID: " + htmlText(y.getUserId()) + " -- " + htmlText(y.getUserGroup()) + "</small><small>" + htmlText(y.getLocationName()) + " " + htmlText(y.getLocationInfo()) + "</small>"
                + "</p>"
                + "</li>"
                + "<!-- Menu Footer-->"
                + "<li class=\"user-footer\">"
                + "<div class=\"pull-left\">"
                + "<a  onclick=\"pU.load_atag_(this); return false;\" href=\"User_Details.jsp\" class=\"btn btn-default btn-flat\" title=\"" + localizeCaption(y, "View Profile") + "\"><i class='fa fa-user'></i></a>"
                + "<a  onclick=\"pU.load_atag_(this); return false;\" href=\"User_Cpass.jsp\" class=\"btn btn-default btn-flat\" title=\"" + localizeCaption(y, "Change Password") + "\"><i class='fa fa-key'></i></a>"
                + "<a  onclick=\"pU.load_atag_(this); return false;\" href=\"User_2faConfig.jsp\" class=\"btn btn-default btn-flat\" title=\"" + localizeCaption(y, "Change Second Factor Authentication") + "\"><i class='glyphicon glyphicon-wrench'></i></a>"
                + "<a  onclick=\"pU.load_atag_(this); return false;\" href=\"User_Settings_Edit.jsp\" class=\"btn btn-default btn-flat\" title=\"" + localizeCaption(y, "Edit User Settings") + "\"><i class='fa fa-sliders'></i></a>"
                + "</div>"
                + "<div class=\"pull-right\">"
                + "<a onclick=\"dologout();\" class=\"btn btn-default btn-flat\"><i class='glyphicon glyphicon-log-out'></i> " + localizeCaption(y, "Sign out") + "</a>"
                + "</div>"
                + "</li>"
                + "</ul>"
                + "          </li>"
                + "</ul>"
                + "</div>"
                + "    </nav>"
                + "</header>");
    }

    public static void appendSidebar(StringBuilder html, UserSession y) {
        appendHtml(html, ("<aside class=\"main-sidebar\">"
                + "    <section class=\"sidebar\">"));

        if (y.hasPermission(523) && y.getIntSetting("LocationRoamingAllowed") == 1) {
            appendLocationSelectBare( html, y, y.getCurrentLocationId() + "",
                     "-1", "pU.canunload=true;top.location='home.jsp?_rlid='+this.value; ", "");
        }
        appendHtml(html, (""
                + "<form onsubmit=\"return false;\" method=\"post\" class=\"sidebar-form\" autocomplete=\"off\"> "
                + "         <input type=\"text\" name=\"q\" autocomplete=\"off\" id=\"menusercherQ\" onkeypress=\"setTimeout(pU.searchmenu,10);\" onblur=\"setTimeout(pU.clearsearchmenu,2000);\" class=\"form-control\" placeholder=\"" + localizeCaption(y, "Search Menu") + "...\">"
                + "</form>"
                + "<ul class=\"sidebar-menu sidebar-menu-search \" style=\"display:none;\"></ul>"
                + "<ul class=\"sidebar-menu sidebar-menu-main\">"
                + "" + ""));

        appendHtml(html, ("<li  class=\"menuitem reachable\" id=\"networkstatus\"><span class='onlinestatus'>" + localizeCaption(y, "Online ") + "</span></li>"));
        if (y.sessionType == 2) {
            appendHtml(html, ("<li  class=\"menuitem ctermsession\" > <span>" + y.getTerminalName() + " " + y.getTerminalSessionId() + " " + y.getTerminalSessionStart() + "</span></li>"));
        }

        appendHtml(html, ("<li  class=\"menuitem\"><a     onclick=\"pU.loadUrlSinglePage('Dashboard','home.jsp')\"><i class=\" fa fa-dashboard \"></i> <span>" + localizeCaption(y, "Home/Dashboard") + "</span></a></li>"));
        appendHtml(html, ("<li  class=\"menuitem\"><a     onclick=\"pU.showmenuondashbaord()\"><i class=\"  fa fa-table\"></i> <span>" + localizeCaption(y, "All Menu On Dashboard") + "</span></a></li>"));

        Object menuData = y.getAttribute("usermenudata");

        if (menuData != null) {
            JSONObject menu = (JSONObject) menuData;
            menu.keys().forEachRemaining(groupname -> {
                appendHtml(html,
                        "<li class=\"treeview level1 " + y.toCssClass(groupname) + "\">"
                        + "          <a ><i ></i> <span>" + localizeCaption(y, y.getMenuLabel(groupname)) + "</span>"
                        + "<span class=\"pull-right-container\">"
                        + "<i class=\"fa fa-angle-left pull-right\"></i>"
                        + "</span>"
                        + "          </a>"
                        + "          <ul class=\"treeview-menu\">");
                JSONObject submenu = menu.getJSONObject(groupname);
                submenu.keys().forEachRemaining(submenuName -> {
                    // items under "-" or an empty key go straight into the group, without a submenu node
                    if (!submenuName.equals("-") && !submenuName.equals("")) {
                        appendHtml(html,
                                "<li class=\"treeview level2 " + y.toCssClass(submenuName) + "\">"
                                + "          <a ><i ></i> <span>" + localizeCaption(y, y.getMenuLabel(submenuName)) + "</span>"
                                + "<span class=\"pull-right-container\">"
                                + "<i class=\"fa fa-angle-left pull-right\"></i>"
                                + "</span>"
                                + "          </a>"
                                + "          <ul class=\"treeview-menu\">");
                    }
                    JSONArray submenuData = submenu.optJSONArray(submenuName);

                    submenuData.forEach(d -> {
                        JSONObject menuItem = (JSONObject) d;
                        appendHtml(html, "<li " + "groupicon=\"" + htmlText(menuItem.get("GroupIcon")) + "\" "
                                + "menuicon=\"" + htmlText(menuItem.get("MenuIcon")) + "\" "
                                + "class=\"menuitem\">"
                                + "<a  "
                                + "class=\" " + "SM" + htmlText(menuItem.get("ID")) + "\" "
                                + " icon=\"" + htmlText(menuItem.get("Icon")) + "\""
                                + " target=\"" + htmlText(menuItem.get("Target")) + "\"  AllowMultiple=\"" + htmlText(menuItem.get("AllowMultiple")) + "\""
                                + " href=\"" + htmlText(menuItem.get("URL")) + "\""
                                + " title=\"" + htmlText(localizeCaption(y, y.toText(menuItem.get("Title")))) + "\"><i class=\" " + htmlText(menuItem.get("Icon")) + "\"></i> <span>" + htmlText(localizeCaption(y, y.toText(menuItem.get("Label")))) + "</span></a></li>");
                    });

                    if (!submenuName.equals("-") && !submenuName.equals("")) {
                        appendHtml(html, "          </ul></li>");
                    }
                });

                appendHtml(html, "          </ul></li>");
            });
            y.removeAttribute("usermenudata");

        }

        if (y.isOfflineSyncEnabled()) {
            appendHtml(html, "<li class=\"treeview level1 OfflineSync\">"
                    + "          <a ><i class=\"fa fa-sort-amount-asc\"></i> <span>" + localizeCaption(y, "Offline Sync") + "</span>"
                    + "<span class=\"pull-right-container\">"
                    + "<i class=\"fa fa-angle-left pull-right\"></i>"
                    + "</span>"
                    + "          </a>"
                    + "          <ul class=\"treeview-menu\">"
                    + "<li  class=\"menuitem \" ><a onclick=\"pU.showrequestqueue()\"><i class=\" fa fa-sort-amount-asc    \"></i> <span>" + localizeCaption(y, "View Pending Sync Queue") + "</span></a></li>"
                    + "<li  class=\"menuitem \" ><a onclick=\"pU.toggleForceOffline()\"><i class=\"glyphicon glyphicon-random   \"></i> <span id='span_gooffline'>" + localizeCaption(y, "Go/Stay Offline") + "</span></a></li>"
                    + "<li  class=\"menuitem \" ><a href=\"checkofflineok.jsp\"><i class=\"fa fa-link \"></i> " + localizeCaption(y, "Check offline functionality") + "</a></li>"
                    + "<li  class=\"menuitem \" ><a onclick=\"pU.resetofflinecachedata()\"><i class=\"fa fa-link \"></i> " + localizeCaption(y, "Reset offline Cache/Data") + "</a></li>"
                    + "          </ul>"
                    + "</li>");

        }
        appendHtml(html, "</ul>"
                + "    </section>"
                + "</aside>");
    }

    public static void appendContentWrapper(StringBuilder ot, UserSession y, String header, StringBuilder content) {
        appendHtml(ot, ("<div class=\"content-wrapper sdimode\" id=\"content-wrapper\" >"
                + "    <section class=\"content-header box-header with-border\" id=\"main_content_header\"><h1 class=\"content-title\">" + header + "</h1>"
                + "    </section>"
                + "    <section class=\"content\" id=\"main_content\">"
                + content + "    </section>"
                + "</div>"
                + ""));
    }

    public static void appendFooter(StringBuilder html, UserSession y) {
        appendHtml(html, "<footer class=\"main-footer\">"
                + "    <strong class=\"footer-coyname pull-left\" >" + htmlText(y.getCompanyName()) + (y.getBranchDisplayFlag() == 1 ? " / " + htmlText(y.getBranchName()) : "") + "</strong>"
                + "<div  class=\"opened_windows-cont pull-left hidden-xs\">"
                + "<div class='iconscrollleft' onclick=\"pU.scrollOWtoolbar(false)\"><i class=\" fa fa-angle-left\"></i></div>"
                + "<div id=\"opened_windows\"></div>"
                + "<div class='iconscrollright' onclick=\"pU.scrollOWtoolbar(true)\"><i class=\" fa fa-angle-right\"></i></div>"
                + "</div>"
                + "    <div class=\"footer-right pull-right \">"
                + "");
        if (y.isChatEnabled()) {
            appendChatWidget(html, y);
        }

        appendHtml(html, ""
                + "<div class=\"hidden-xs\" style=\"display:inline\"><span class=\"clockdate\">Mon 08,Oct 2018</span> <span class=\"clocktime\">07:58 pm</span></div>"
                + "    </div>"
                + "</footer>");
    }

    public static void appendChatWidget(StringBuilder html, UserSession y) {
        appendHtml(html, "<div class=\"chatcontainer\"  onmouseleave=\"$(this).fadeOut()\">\n"
                + " <div class=\"direct-chat-container\">\n"
                + "</div>\n"
                + "<div class=\"direct-chat-contacts\">\n"
                + "                <ul class=\"contacts-list\" id=\"chat-contacts-list\">\n"
                + "                </ul>\n"
                + "</div>\n"
                + ""
        );

        if (y.mp3Supported) {
            appendHtml(html, "<audio id=\"audioalert2\"><source src=\"res/audio/alert0.mp3\" type=\"audio/mpeg\"></audio> ");
        } else {

            appendHtml(html, "<audio id=\"audioalert2\"><source src=\"res/audio/alert0.ogg\" type=\"audio/ogg\"></audio> ");
        }
        appendHtml(html, "</div>");
        appendHtml(html, ("<link rel=\"stylesheet\" href=\"res/css/chat.css" + y.resourceVersionQuery + "&_j=" + (y.debugMode ? timestamp() : "") + "\" />"
                + "<script async  src=\"res/js/chat.js" + y.resourceVersionQuery + "&_j=" + (y.debugMode ? timestamp() : "") + "\"></script>"
                + "<div class=\"chaticon\" onclick=\"$('.chatcontainer').fadeToggle()\"><span ><i class=\" fa fa-comments\"></i></span></div>"));
    }

    public static void appendNotificationSound(StringBuilder html, UserSession y) {
        appendHtml(html, "</div>\n ");
        if (y.mp3Supported) {
            appendHtml(html, "<audio id=\"audioalert\"><source src=\"res/audio/alert" + y.getIntSetting("NotificationTone") + ".mp3\" type=\"audio/mpeg\"></audio> ");
        } else {
            appendHtml(html, "<audio id=\"audioalert\"><source src=\"res/audio/alert" + y.getIntSetting("NotificationTone") + ".ogg\" type=\"audio/ogg\"></audio> ");
        }
    }

    public static void appendPageEnd(StringBuilder ot, UserSession y) {
        appendHtml(ot, "\n</body>\n</html>");
    }

    public static void appendLockScreen(StringBuilder html, UserSession y) {

        String p = "";
        String id = "ID";
        String pass = "Password";
        // credential inputs get randomized names; the mapping is sent along in "formdata"
        try {
            id = '_' + "I" + randomToken(5) + '_';
            pass = '_' + "P" + randomToken(5) + '_';
            p = encodeFormData(id + ";" + pass);

        } catch (Exception ee) {
            id = "ID";
            pass = "Password";
        }

        appendHtml(html, "<div class=\"lockscreen hide\" >"
                + "<div class=\" lockscreen-wrapper\">"
                + "<div class=\"lockscreen-logo\">"
                + "    <a ><b>" + y.orgProperties.getProperty("OrgName") + "</b></a>"
                + "</div>"
                + "<div id=\"lockscreen-response\"></div>"
                + "<div class=\"lockscreen-name\">" + htmlText(y.getUserFullName()) + "</div>"
                + "<div class=\"lockscreen-item\">"
                + "    <div class=\"lockscreen-image\">"
                + "<img alt=\"User Image\" src=\"" + y.getUserImageUrl() + "\">"
                + "    </div>"
                + "    <form class=\"lockscreen-credentials\" "
                + "onsubmit=\"$$('lockscreen-pass').value=CryptoJS.SHA1($$$('lockscreen-pass'));pU.ajaxAform(this); $$('lockscreen-pass').value='';return false;\""
                + " target=\"#lockscreen-response\""
                + " action=\"loginexec.jsp\""
                + " method=\"post\">"
                + "          <input  name=\"formdata\" type=\"hidden\"  value=\"" + p + "\"/>"
                + "<input id=\"bid\"  name=\"bid\" type=\"hidden\"  value=\"" + y.bid + "\"/>"
                + "<input id=\"smallscreen\" name=\"smallscreen\" type=\"hidden\"  value=\"" + (y.smallScreen ? 1 : 0) + "\"/>"
                + ((!y.debugMode) ? "" : "<input type=\"hidden\" name=\"debugmode\" value=\"1\" />")
                + ((!includeOrgId) ? "" : "    <input name=\"_OID\" type=\"hidden\"   value=\"" + y.orgProperties.getProperty("_OID") + "\"/>")
                + "          <input name=\"Cpage\" type=\"hidden\" value=\"-1\"/>"
                + "<input  name=\"" + id + "\" type=\"hidden\" value=\"" + y.getUserId() + "\" />"
                + "<input  name=\"relogin_geoid\" id=\"relogin_geoid\" type=\"hidden\" value=\"" + y.geoId + "\" />"
                + "<div class=\"input-group\">"
                + "<input id=\"lockscreen-pass\" name=\"" + pass + "\" type=\"password\" placeholder=\"enter your password\" class=\"form-control\" required " + passwordFieldAttributes() + ">"
                + "<div class=\"input-group-btn\">"
                + "          <button class=\"btn\" type=\"submit\" ><i class=\"fa fa-arrow-right text-muted\"></i></button>"
                + "</div>"
                + "</div>"
                + "    </form>"
                + "</div>"
                + "<div class=\"help-block text-center\">"
                + "    " + localizeCaption(y, "Enter your password to continue with your session")
                + "</div>"
                + "<div class=\"text-center\">"
                + "    <a href=\"logout.jsp\">" + localizeCaption(y, "Or sign in as a different user") + "</a>"
                + "</div>"
                + "<div class=\"lockscreen-footer text-center\">"
                + "       <b>" + y.appName + "</b> " + y.versionMajor + "." + y.versionMinor
                + "</div>"
                + "</div></div>");
    }

    public static void appendFundSelect(StringBuilder html, UserSession y, DbConnection conn, String fundid) {
        appendSelectWithOptionsFlag(html, y, conn, fundid, localizeCaption(y, "Fund"), "", "", true);
    }

    public static void appendNamedSelect(StringBuilder html, UserSession y, DbConnection conn, String fundid, String label) {
        appendSelectWithOptionsFlag(html, y, conn, fundid, label, "", "", true);
    }

    public static void appendSelectWithFlag(StringBuilder html, UserSession y, DbConnection conn, String fundid, String caption, boolean labelflag) {
        appendSelectWithOptionsFlag(html, y, conn, fundid, caption, "", "", labelflag);
    }

    public static void appendSelectWithOptions(StringBuilder html, UserSession y, DbConnection conn, String fundid, String caption, String onChange, String extraAttributes) {
        appendSelectWithOptionsFlag(html, y, conn, fundid, caption, onChange, extraAttributes, true);
    }

    public static void appendSelectWithOptionsFlag(StringBuilder html, UserSession y, DbConnection conn, String fundid, String caption, String onChange, String extraAttributes, boolean showLabel) {
        appendSelectWithOptionsInline(html, y, conn, fundid, caption, toInt(onChange), toInt(extraAttributes), showLabel);
    }

    public static void appendFundSelectInline(StringBuilder html, UserSession y, DbConnection conn, String fundid) {
        appendCompactSelect(html, y, conn, fundid, localizeCaption(y, "Fund"), "", "", true);
    }

    private static String htmlText(Object value) {
        String s = String.valueOf(value);
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }



    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static void expenseCategorySelects(StringBuilder t, UserSession session, DbConnection internal, String s, String string, String catTd, String subCatId, boolean useSelect2) {
        append(t, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\" >" + string + " " + translate(session, "Category") + ":</label>"
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<select class=\"" + (useSelect2 ? "select2" : "") + " form-control\" name=\"CategoryID\" id=\"" + s + "CategoryID\"\n"
                + "onchange=\"pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID='+this.value,'" + s + "SubCategoryID');\"\n"
                + " ><option value=''>" + translate(session, "Loading") + "...</option>"
                + "</select>"
                + "</div>"
                + "</div>"
                + "<div class=\"form-group\">"
                + "<label class=\"col-sm-4  control-label\" >" + string + " " + translate(session, "SubCategory") + ":</label>"
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<select class=\"" + (useSelect2 ? "select2" : "") + " form-control\" name=\"SubCategoryID\" id=\"" + s + "SubCategoryID\" ><option value=''>" + translate(session, "Loading") + "...</option></select></div>"
                + "</div>"
                + "<script> "
                + " pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1" + (catTd.isEmpty() ? "" : "&selected=" + urlEncode(catTd)) + "','" + s + "CategoryID');\n"
                + (catTd.isEmpty() || subCatId.isEmpty() ? "pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1','" + s + "SubCategoryID');\n" : " pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID=" + urlEncode(catTd) + "&selected=" + urlEncode(subCatId) + "','" + s + "SubCategoryID');\n")
                + "</script>");
    }

    public static void combinedExpenseCategorySelect(StringBuilder t, UserSession session, DbConnection conn, String elementIdPrefix, String labelPrefix, int catId, int subCatId, boolean useSelect2) {
        // the option value is "categoryId-subCategoryId"; it is split into the two hidden inputs on change
        append(t, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\" >" + (labelPrefix) + " " + translate(session, "Category") + ":</label>"
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<input type=\"hidden\"  name=\"SubCategoryID\" id=\"" + elementIdPrefix + "SubCategoryID\" value=\"" + (subCatId == -1 ? "" : subCatId) + "\"/>"
                + "<input type=\"hidden\"  name=\"CategoryID\" id=\"" + elementIdPrefix + "CategoryID\"  value=\"" + (catId == -1 ? "" : catId) + "\"/>"
                + "<select class=\"" + (useSelect2 ? "select2" : "") + " form-control\" "
                + "                    onchange=\"this.previousElementSibling.value=this.value.split('-')[0];this.previousElementSibling.previousElementSibling.value=this.value.split('-')[1]; \""
                + ">"
                + "<option value='-'>" + translate(session, "Select") + "</option>");

        appendCategoryOptions(t, session, conn, catId, subCatId);
        append(t, "</select></div></div>");
    }

    public static void appendCategoryOptions(StringBuilder t, UserSession session, DbConnection internal, int catId, int subCatId) {
        append(t, "");

        try {
            String sql = "SELECT " + SqlBuilder.expenseCategoryQuery();
            QueryResult rs = internal.query(sql + " and `expense_category`.`Status`=1 and `expense_subcategory`.`Status`=1");
            try {

            while (rs.next()) {
                append(t, "<option value=\"" + rs.getString("CategoryID") + "-" + rs.getString("ID") + "\" " + (catId == rs.getInt("CategoryID") && subCatId == rs.getInt("ID") ? "selected" : "") + ">"
                        + (rs.getString("Category").equalsIgnoreCase(rs.getString("Name")) ? escapeHtml(rs.getString("Category")) : escapeHtml(rs.getString("Category") + " -- " + rs.getString("Name")))
                        + "</option>"
                );
            }

            } finally {
                rs.close();
            }
        } catch (Exception ee) {
        }
        append(t, "");
    }

    /*with popup menu*/
    public static void productCategoryPicker(StringBuilder t, String categorymenu, UserSession session) {
        productCategoryPicker(t, categorymenu, session, false, false);
    }

    public static void productCategoryPicker(StringBuilder t, String categorymenu, UserSession session, boolean required, boolean useMenuPicker) {
        if (useMenuPicker) {
            menuPickerField(t, session, "prodcategorypicker", "CategoryID", "", session.getCategoryLabel(), false);
        } else {
            popupPickerField(t, session, "prodcategorypicker", "CategoryID", translate(session, session.getCategoryLabel()));
        }
    }

    public static void productClassPicker(StringBuilder t, String classmenu, UserSession session) {
        productClassPicker(t, classmenu, session, false, false);
    }

    public static void productClassPicker(StringBuilder t, String classmenu, UserSession session, boolean required, boolean useMenuPicker) {
        if (useMenuPicker) {
            menuPickerField(t, session, "prodclasspicker", "ClassID", "", session.getClassLabel(), false);
        } else {
            popupPickerField(t, session, "prodclasspicker", "ClassID", translate(session, session.getClassLabel()));
        }
    }

    public static void openFormGroup(StringBuilder t, UserSession session, String label) {
        openFormGroup(t, session, label, false);
    }

    public static void openFormGroup(StringBuilder t, UserSession session, String label, boolean required) {
        append(t, "<div class=\"form-group\">"
                + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>")
                + "<div class=\"col-sm-8 contol-holder \">");

    }

    public static void closeFormGroup(StringBuilder t, UserSession session) {
        append(t, "</div></div>");
    }

    public static void formGroup(StringBuilder t, UserSession session, String label, String element) {
        formGroup(t, session, label, false, element);

    }

    public static void formGroup(StringBuilder t, UserSession session, String label, boolean required, String element) {
        openFormGroup(t, session, label, required);
        append(t, element);
        closeFormGroup(t, session);
    }

    public static void selectField(StringBuilder t, UserSession session, String menuid, String menuid1, String label, boolean required, String val, String val1, String... keyValues) {
        append(t, "<div class=\"form-group\">"
                + (label.isEmpty() ? "" : ("<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder\">");
        select(t, session, menuid, menuid1, required, val, val1, keyValues);
        append(t, "</div></div>");

    }

    public static void select(StringBuilder t, UserSession clientSession, String menuid, String name, boolean required, String val, String... keyValues) {
        select(t, clientSession, menuid, name, required, val, val, keyValues);
    }

    public static void select(StringBuilder t, UserSession clientSession, String menuid, String name, boolean required, String val, String val1, String... keyValues) {
        append(t, "<select class=\"form-control\""
                + (required ? " required=\"required\" " : "")
                + " name=\"" + menuid + "\" ");
        if (keyValues != null && keyValues.length % 2 == 0) {
            for (int j = 0; j < keyValues.length; j += 2) {
                if (!keyValues[j + 1].isEmpty()) {
                    append(t, " " + keyValues[j] + "=\"" + keyValues[j + 1] + "\" ");
                }
            }
        }
        append(t, " >");
        if (val1 == null || val1.isEmpty()) {
            val1 = val;
        }
        if (val != null && !val.isEmpty()) {
            String[] valeA = val.split(",");
            String[] val1a = val1.split(",");
            boolean found = false;
            for (int i = 0; i < valeA.length; i++) {
                val = valeA[i];
                val1 = val1a[i];
                String selected = "";
                if (val.equalsIgnoreCase(name)) {
                    selected = "selected";
                    found = true;
                }
                append(t, "<option value=\"" + escapeHtml(val) + "\" " + selected + " >" + escapeHtml(val1) + "</option>");
            }
            // keep a current value that is not among the options
            if (!found && !name.isEmpty()) {
                append(t, "<option value=\"" + escapeHtml(name) + "\" selected >" + escapeHtml(name) + "</option>");
            }
        }
        append(t, "</select>");
    }

    public static void comboField(StringBuilder t, UserSession session, String menuid, String val, String label, boolean required, String options, String separator, String... keyValues) {
        append(t, "<div class=\"form-group\">"
                + (label.isEmpty() ? "" : ("<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder\">");
        combo(t, session, menuid, val, options, separator, required, keyValues);
        append(t, "</div></div>");

    }

    public static void combo(StringBuilder t, UserSession session, String menuid, String elementval, String val1, String separator, boolean required, String... keyValues) {
        append(t, "<div style=\"position: relative;\">"
                + "<select style=\"position:absolute;top:0px;right:15px;width:calc(100% - 40px); height:35px;margin:0;padding:0;\""
                + "                    onchange=\"this.nextElementSibling.value=this.options[this.selectedIndex].value; \">"
                + "          <option></option>");
        if (val1 != null && !val1.isEmpty()) {
            for (String val : val1.split(separator)) {
                append(t, "<option value=\"" + escapeHtml(val) + "\">" + escapeHtml(val) + "</option>");
            }
        }
        append(t, "</select>"
                + "<input         style=\"position:absolute;top:0px;right:40px;width:calc(100% - 55px);height:35px\" "
                + (required ? " required=\"required\" " : "")
                + " name=\"" + menuid + "\" "
                + " value=\"" + (elementval == null ? "" : escapeHtml(elementval)) + "\" ");
        if (keyValues != null && keyValues.length % 2 == 0) {
            for (int j = 0; j < keyValues.length; j += 2) {
                if (!keyValues[j + 1].isEmpty()) {
                    append(t, " " + keyValues[j] + "=\"" + keyValues[j + 1] + "\" ");
                }
            }
        }
        append(t, " ></div>");
    }

    public static void currencyField(StringBuilder t, UserSession session, String menuid, String elementval, String val1, String label, boolean required, String element, String... keyValues) {
        append(t, "<div class=\"form-group\">"
                + (label.isEmpty() ? "" : ("<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder\">");
        currencyInput(t, session, menuid, elementval, val1, required, element, keyValues);
        append(t, "</div></div>");

    }

    public static void currencyField(StringBuilder t, UserSession session, String menuid, double d, String val1, String label, boolean required, String element, String... keyValues) {
        append(t, "<div class=\"form-group\">"
                + (label.isEmpty() ? "" : ("<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder\">");
        currencyInput(t, session, menuid, formatAmount(d), val1, required, element, keyValues);
        append(t, "</div></div>");

    }

    public static void currencyInput(StringBuilder t, UserSession session, String menuid, String elementval, String val1, boolean required, String element, String... keyValues) {
        append(t, "<div class=\"input-group\">"
                + "                   <span class=\"input-group-addon " + element + "tcurrency span_tcurrency\" default='" + (val1 != null ? val1 : "") + "'>" + (val1 != null ? val1 : "") + "</span>"
                + "<input" + (required ? " required=\"required\" " : "")
                + " class=\"form-control\"" + " name=\"" + menuid + "\" "
                + " value=\"" + (elementval == null ? "" : escapeHtml(elementval)) + "\" "
                + " type=\"text\""
                + " maxlength='18'"
                + " pattern='[0-9,\\\\,]+(\\.[0-9]{1,2})?'"
                + " title=\"" + translate(session, "This should be a number with at most 2 decimal places and without minus sign") + "\" ");
        if (keyValues != null && keyValues.length % 2 == 0) {
            for (int j = 0; j < keyValues.length; j += 2) {
                if (!keyValues[j + 1].isEmpty()) {
                    append(t, " " + keyValues[j] + "=\"" + keyValues[j + 1] + "\" ");
                }
            }
        }
        append(t, " ></div>");
    }

    public static void decimalField(StringBuilder t, UserSession clientSession, String name, String value, String label) {
        decimalField(t, clientSession, name, value, label, "", false);
    }

    public static void decimalField(StringBuilder t, UserSession clientSession, String name, String value, String label, boolean required) {
        decimalField(t, clientSession, name, value, label, "", required);
    }

    public static void decimalField(StringBuilder t, UserSession clientSession, String name, String value, String label, String thisEl, boolean required) {
        inputField(t, clientSession, required, label,
                new String[]{"type", "number", "name", name, "value", value, "id", thisEl,
                    "pattern", "[0-9]+(\\.[0-9]{1,2})?", "min", "0", "step", "0.01", "maxlength", "13", "title", translate(clientSession, "This should be a number with at most 2 decimal places")});
    }

    public static void decimalField(StringBuilder t, UserSession clientSession, String name, String value, String label, String id, String outfunc, boolean required) {
        inputField(t, clientSession, required, label,
                new String[]{"type", "number", "name", name, "value", value, "id", id,
                    "pattern", "[0-9]+(\\.[0-9]{1,2})?", "min", "0", "step", "0.01", "maxlength", "13", "title", translate(clientSession, "This should be a number with at most 2 decimal places"), "onchange", outfunc});
    }

    public static void integerField(StringBuilder t, UserSession clientSession, String name, String value, String label) {
        integerField(t, clientSession, name, value, label, "", -1, false);
    }

    public static void integerField(StringBuilder t, UserSession clientSession, String name, String value, String label, int maxval) {
        integerField(t, clientSession, name, value, label, "", maxval, false);
    }

    public static void integerField(StringBuilder t, UserSession clientSession, String name, String value, String label, boolean required) {
        integerField(t, clientSession, name, value, label, "", -1, required);
    }

    public static void integerField(StringBuilder t, UserSession clientSession, String name, String value, String label, String thisEl, boolean required) {
        integerField(t, clientSession, name, value, label, thisEl, -1, required);
    }

    public static void integerField(StringBuilder t, UserSession clientSession, String name, String value, String label, String thisEl, int maxval, boolean required) {
        if (maxval == -1) {
            maxval = Integer.MAX_VALUE;
        }
        inputField(t, clientSession, required, label,
                new String[]{"type", "number", "name", name, "value", value, "id", thisEl,
                    "pattern", "[0-9]+", "min", "0", "max", (maxval) + "", "step", "1", "maxlength", "10", "title", translate(clientSession, "This should be a number without decimal places")});
    }

    public static void integerField(StringBuilder t, UserSession clientSession, String name, String value, String label, String thisEl, String outfunc, int maxval, boolean required) {
        if (maxval == -1) {
            maxval = Integer.MAX_VALUE;
        }
        inputField(t, clientSession, required, label,
                new String[]{"type", "number", "name", name, "value", value, "id", thisEl,
                    "pattern", "[0-9]+", "min", "0", "max", (maxval) + "", "step", "1", "maxlength", "10", "title", translate(clientSession, "This should be a number without decimal places"), "onchange", outfunc});
    }

    public static void mobileField(StringBuilder t, UserSession clientSession, String name, String value, String label) {
        mobileField(t, clientSession, name, value, label, "", false);
    }

    public static void mobileField(StringBuilder t, UserSession clientSession, String name, String value, String label, boolean required) {
        mobileField(t, clientSession, name, value, label, "", required);
    }

    public static void mobileField(StringBuilder t, UserSession clientSession, String name, String value, String label, String thisEl, boolean required) {
        if (clientSession.getIntSetting("MobileNumberLength") > 0) {
            inputField(t, clientSession, required, label,
                    new String[]{"type", "text", "name", name, "value", value, "id", thisEl,
                        "pattern", "[0-9,\\-,\\+]{" + clientSession.getIntSetting("MobileNumberLength") + "}",
                        "minlength", clientSession.getSetting("MobileNumberLength"), "maxlength", clientSession.getSetting("MobileNumberLength"),
                        "title", translate(clientSession, "Enter the Mobile Number " + clientSession.getSetting("MobileNumberLength") + " digits")});
        } else {
            inputField(t, clientSession, required, label,
                    new String[]{"type", "text", "name", name, "value", value, "id", thisEl,
                        "pattern", "[0-9,\\-,\\+]{11,}",
                        "minlength", "11", "maxlength", "15", "title", translate(clientSession, "Enter the Mobile Number minimum of 11 digits")});
        }
    }

    public static void domainField(StringBuilder t, UserSession clientSession, String name, String value, String label, boolean required) {
        domainField(t, clientSession, name, value, label, "", required);
    }

    public static void domainField(StringBuilder t, UserSession clientSession, String name, String value, String label, String thisEl, boolean required) {
        inputField(t, clientSession, required, label,
                new String[]{"type", "text", "name", name, "value", value, "id", thisEl,
                    "pattern", "[a-z,A-Z,0-9,\\-,.]{3,}", "title", translate(clientSession, "Enter a domain name e.g mail.domain.com")});
    }

    public static void emailField(StringBuilder t, UserSession clientSession, String name, String value, String label) {
        inputField(t, clientSession, false, label,
                new String[]{"type", "email", "name", name, "value", value});
    }

    public static void emailField(StringBuilder t, UserSession clientSession, String name, String value, String label, boolean required) {
        inputField(t, clientSession, required, label,
                new String[]{"type", "email", "name", name, "value", value});
    }

    public static void emailField(StringBuilder t, UserSession clientSession, String name, String value, String label, String thisEl, boolean required) {
        inputField(t, clientSession, required, label,
                new String[]{"type", "email", "name", name, "value", value, "id", thisEl});
    }

    public static void popupPickerField(StringBuilder t, UserSession session, String menuid, String el, String string, String... keyValues) {
        popupPickerField(t, session, menuid, el, "", string, true, false, "", keyValues);
    }

    public static void requiredPopupPickerField(StringBuilder t, UserSession session, String menuid, String el, String string, String... keyValues) {
        popupPickerField(t, session, menuid, el, "", string, true, true, "", keyValues);
    }

    public static void popupPickerField(StringBuilder t, UserSession session, String menuid, String el, String val1, String string, String... keyValues) {
        popupPickerField(t, session, menuid, el, val1, string, true, false, "", keyValues);
    }

    public static void popupPickerField(StringBuilder t, UserSession session, String menuid, String el, String val1, String string, String element, String... keyValues) {
        popupPickerField(t, session, menuid, el, val1, string, true, false, element, keyValues);
    }

    public static void requiredPopupPickerField(StringBuilder t, UserSession session, String menuid, String el, String val1, String string, String element, String... keyValues) {
        popupPickerField(t, session, menuid, el, val1, string, true, true, element, keyValues);
    }

    public static void popupPickerField(StringBuilder t, UserSession session, String menuid, String el, String val1, String string, boolean boole, boolean required, String element, String... keyValues) {
        append(t, "<div class=\"form-group\">"
                + (string.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + string + ":</label>")
                + "<div class=\"col-sm-8 contol-holder \">"+ "<div class=\"input-group\">"
                + "<div class=\"input-group-btn\"> "
                + "<button  class=\"btn btn-default \" onclick=\"$(this).parent().next().click()\" type=\"button\"><i class=\"fa fa-caret-down\"></i></button></div>"
                + "<input "
                + "readonly=\"readonly\" "
                + ((val1 == null ? "" : " value=\"" + escapeHtml(val1) + "\" "))
                + ((el == null ? "" : (" name=\"" + el + "\" ")))
                + ((boole ? " setaltdata=\"1\"" : ""))
                + ((required ? " required=\"required\"" : ""))
                + " popupclass=\"" + menuid + "\" "
                + " class=\"form-control PopupControl\"");
        if (keyValues != null && keyValues.length % 2 == 0) {
            for (int j = 0; j < keyValues.length; j += 2) {
                if (!keyValues[j + 1].isEmpty()) {
                    append(t, " " + keyValues[j] + "=\"" + keyValues[j + 1] + "\" ");
                }
            }
        }
        append(t, " ><div class=\"input-group-btn\"> <button title=\"remove selected data\"  class=\"btn btn-default \" onclick=\"$(this).parent().prev().val('').parent().next().empty();\" type=\"button\"><i class=\"fa fa-times\"></i></button></div></div>"+

                "                   <div class=\"input-group popuppickerdesc\" default=\"" + element + "\" >" + element + "</div>" + 
                 "             </div>" +
                "</div>");

    }

    public static void popupPicker(StringBuilder t, UserSession session, String menuid, String el, String val1, boolean boole, boolean required, String element, String... keyValues) {
        append(t, "<div class=\" \"><input "
                + "readonly=\"readonly\" "
                + ((val1 == null ? "" : " value=\"" + escapeHtml(val1) + "\" "))
                + ((el == null ? "" : (" name=\"" + el + "\" ")))
                + ((boole ? " setaltdata=\"1\"" : ""))
                + ((required ? " required=\"required\"" : ""))
                + " popupclass=\"" + menuid + "\" "
                + " class=\"PopupControl\""
        );
        if (keyValues != null && keyValues.length % 2 == 0) {
            for (int j = 0; j < keyValues.length; j += 2) {
                if (!keyValues[j + 1].isEmpty()) {
                    append(t, " " + keyValues[j] + "=\"" + keyValues[j + 1] + "\" ");
                }
            }
        }
        append(t, " ></div><div class=\" popuppickerdesc\" >" + element + "</div>");
    }



    public static void appendPopupPicker(StringBuilder sb, UserSession session, String popupClass, String name, String value,        String label, boolean required,   String... args)
    {
        appendHtml(sb, "<div class=\"form-group\">"
            + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "")  + label + ":</label>")
            + "<div class=\"col-sm-8  contol-holder\">"
            + "                   <div class=\"input-group\">"
            + "<div class=\"input-group-btn\"> "
            + "<button  class=\"btn btn-default \" onclick=\"$(this).parent().next().next().click()\" type=\"button\">"
            + "<i class=\"fa fa-caret-down\"></i>"
            + "</button>"
            + "</div>"
            + "<input type=\"text\" class='hidden-accessible' "
            + (value != null ? " value=\"" + encodeHtml(value) + "\" " : "")
            + (name != null ? " name=\"" + encodeHtml(name) + "\" "   : "")
            + (required ? " required=\"required\" "   : "")  );
        if (args != null && args.length % 2 == 0)
            {
                for (int i = 0; i < args.length; i += 2)
                {
                    if (!args[i + 1].isEmpty())
                    {
                        appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                    }
                }
            }
        appendHtml(sb, " ><span class='form-control PopupControl popuppickerplacehlder ' popupclass=\"" + encodeHtml(popupClass) + "\" "
            + " multiple=\"1\"");
        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                }
            }
        }
        appendHtml(sb, " >");
        if(value != null && !value.isEmpty())
        {
        for(String item:value.split(",") )
        {
            appendHtml(sb, "<span" +
                    " class='selecteditem'>" +
                    "<span onclick='return multiselectremover(this," + encodeHtml("'" + escapeJs(item) + "'") + ")' " +
                    "class='remover' " +
                    "title='" + localizeCaption(session, "remove") + "' >\u00d7</span>" + encodeHtml(item) + "</span>");
        }
        }
        appendHtml(sb, "</span>"
            + "<div class=\"input-group-btn\"> "
            + "<button title=\"remove selected data\"  class=\"btn btn-default \" onclick=\"$(this).parent().prev().prev().val('').next().empty();\" type=\"button\">"
            + "<i class=\"fa fa-times\"></i>"
            + "</button>"
            + "</div>"
            + "</div> "
            + "            </div>"
            + "</div>"
        );
    }

    public static void appendImageUpload(StringBuilder sb, UserSession session, String name, String value, String label, String onchange, String... args)
    {
        appendHtml(sb, "<div class=\"form-group\">"
            + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + label + ":</label>")
            + "<div class=\"col-sm-8 contol-holder\">"
            + "<div class=\" text-center bordered\">"
            + "<img " + (value != null ? "src='" + encodeHtml(value) + "'" : "") + " "
            + "class=\"img-squared ThumbImage\"/>"
            + "<input accept=\".jpg,.gif,.png\" "
            + " type=\"file\" "
            + "onchange=\"pU.previewImageFile(this,$(this).prev()[0]); " + (onchange != null ? encodeHtml(onchange) : "") + ";\""
            + (name != null ? " name=\"" + encodeHtml(name) + "\" " : ""));
        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                }
            }
        }
        appendHtml(sb, " >"
            + "</div>"
            + "</div>"
            + "</div>");
    }

    public static void appendFileInput(StringBuilder sb, UserSession session, String name, String label)
    {
        appendTextInputWithFlag(sb, session, false, label, new String[]
        {
            "name", name, "type", "file"
        });
    }

    public static void appendFileInputWithId(StringBuilder sb, UserSession session, String name, String label, String id)
    {
        appendTextInputWithFlag(sb, session, false, label, new String[]
        {
            "name", name, "type", "file", "id", id
        });
    }

    public static void appendRequiredFileInput(StringBuilder sb, UserSession session, String name, String label)
    {
        appendTextInputWithFlag(sb, session, true, label, new String[]
        {
            "name", name, "type", "file"
        });
    }
    public static void appendTextInput(StringBuilder sb, UserSession session, String name, String label)
    {
        appendTextInputWithValue(sb, session, name, "", label);
    }

    public static void appendTextInputWithValue(StringBuilder sb, UserSession session, String name, String value, String label)
    {
        appendTextInputWithFlag(sb, session, false, label, new String[]
        {
            "name", name, "value", value
        });
    }
    public static void appendTextInputMaxLength(StringBuilder sb, UserSession session, String name, String value, String label, int maxLength)
    {
        appendTextInputWithFlagMaxLength(sb, session, false, label, maxLength, new String[]
        {
            "name", name, "value", value
        });
    }
    public static void appendTextInputWithId(StringBuilder sb, UserSession session, String name, String value, String label, String id)
    {
        appendTextInputWithFlag(sb, session, false, label, new String[]
        {
            "name", name, "value", value, "id", id
        });
    }

    public static void appendTextInputWithPlaceholder(StringBuilder sb, UserSession session, String name, String value, String placeholder, String label, String id)
    {
        appendTextInputWithFlag(sb, session, false, label, new String[]
        {
            "name", name, "value", value, "placeholder", placeholder, "id", id
        });
    }
    public static void appendTextInputWithPlaceholderMaxLength(StringBuilder sb, UserSession session, String name, String value, String label, String id, int maxLength)
    {
        appendTextInputWithFlagMaxLength(sb, session, false, label, maxLength, new String[]
        {
            "name", name, "value", value, "id", id
        });
    }

    public static void appendTextInputWithPlaceholderAndIdMaxLength(StringBuilder sb, UserSession session, String name, String value, String placeholder, String label, String id, int maxLength)
    {
        appendTextInputWithFlagMaxLength(sb, session, false, label, maxLength, new String[]
        {
            "name", name, "value", value, "placeholder", placeholder, "id", id
        });
    }
    public static void appendRequiredTextInput(StringBuilder sb, UserSession session, String name, String value, String label)
    {
        appendTextInputWithFlag(sb, session, true, label, new String[]
        {
            "name", name, "value", value
        });
    }
    public static void appendRequiredTextInputMaxLength(StringBuilder sb, UserSession session, String name, String value, String label, int maxLength)
    {
        appendTextInputWithFlagMaxLength(sb, session, true, label, maxLength, new String[]
        {
            "name", name, "value", value
        });
    }

    public static void appendRequiredTextInputWithId(StringBuilder sb, UserSession session, String name, String value, String label, String id)
    {
        appendTextInputWithFlag(sb, session, true, label, new String[]
        {
            "name", name, "value", value, "id", id
        });
    }

    public static void appendRequiredTextInputWithPlaceholder(StringBuilder sb, UserSession session, String name, String value, String placeholder, String label, String id)
    {
        appendTextInputWithFlag(sb, session, true, label, new String[]
        {
            "name", name, "value", value, "placeholder", placeholder, "id", id
        });
    }
    public static void appendRequiredTextInputWithIdMaxLength(StringBuilder sb, UserSession session, String name, String value, String label, String id, int maxLength)
    {
        appendTextInputWithFlagMaxLength(sb, session, true, label, maxLength, new String[]
        {
            "name", name, "value", value, "id", id
        });
    }

    public static void appendRequiredTextInputWithPlaceholderMaxLength(StringBuilder sb, UserSession session, String name, String value, String placeholder, String label, String id, int maxLength)
    {
        appendTextInputWithFlagMaxLength(sb, session, true, label, maxLength, new String[]
        {
            "name", name, "value", value, "placeholder", placeholder, "id", id
        });
    }
    public static void appendReadonlyTextInput(StringBuilder sb, UserSession session, String name, String value, String label)
    {
        appendTextInputWithFlag(sb, session, false, label, new String[]
        {
            "name", name, "value", value, "readonly", "readonly"
        });
    }

    public static void appendReadonlyTextInputWithId(StringBuilder sb, UserSession session, String name, String value, String label, String id)
    {
        appendTextInputWithFlag(sb, session, false, label, new String[]
        {
            "name", name, "value", value, "id", id, "readonly", "readonly"
        });
    }

    public static void appendTextInputWithFlag(StringBuilder sb, UserSession session, boolean required, String label, String... args)
    {
        appendTextInputWithFlagMaxLength(sb, session, required, label, 50, args);
    }
    public static void appendTextInputWithFlagMaxLength(StringBuilder sb, UserSession session, boolean required, String label, int maxLength, String... args)
    {
        appendHtml(sb, "<div class=\"form-group\">"
            + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + "" + label + ":</label>")
            + "<div class=\"col-sm-8 contol-holder \">"
            + "<input" + " class=\"form-control\""
            + (required ? " required=\"required\" " : "") + (maxLength > 0 ? " maxlength=\"" + maxLength + "\" " : ""));

        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (args[i + 1] != null && !args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                }
            }
        }
        appendHtml(sb, " ></div>"
            + "</div>");
    }
    public static void appendHiddenInput(StringBuilder sb, UserSession session, String name, String value, String... args)
    {
        appendHtml(sb, "<input type=\"hidden\" name=\"" + encodeHtml(name) + "\" value=\"" + encodeHtml(value) + "\" ");

        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                }
            }
        }
        appendHtml(sb, " />");
    }
    public static void appendCheckboxInput(StringBuilder sb, UserSession session, String name, String value, boolean checked,  String label, String onchange, String... args)
    {
        appendHtml(sb, "<div class=\"form-group\">"
            + "<div class=\"col-xs-2 col-sm-4  contol-holder right\">"
            + "<input cbig=\"1\" "
            + "type=\"checkbox\" "
            + "name=\"" + encodeHtml(name) + "\" "
            + "value=\"" + encodeHtml(value) + "\" "
            + (onchange != null ? "onchange=\"" + encodeHtml(onchange) + "\" " : "")
            + (checked ? " checked " : ""));
        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                }
            }
        }
        appendHtml(sb, " >"
            + "</div>"
            + (label.isEmpty() ? "" : "<label class=\"col-xs-10 col-sm-8 control-label2\" >" + label + "</label>")
            + "</div>");

    }

    public static void appendCheckboxWithScript(StringBuilder sb, UserSession session, String name, String dd_true, String dd_false, boolean checked,  String label, String onchange, String... args)
    {
        appendHtml(sb, "<div class=\"form-group\">"
            + "<div class=\"col-xs-2 col-sm-4 contol-holder right\">"
            + "<input cbig=\"1\" "
            + "type=\"checkbox\" "
            + "onchange=\"if(this.checked) $(this).next().val('" + encodeHtml(dd_true) + "'); else $(this).next().val('" + encodeHtml(dd_false) + "'); " + (onchange != null ? encodeHtml(onchange) : "") + ";\""
            + (checked ? " checked " : ""));
        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                }
            }
        }
        appendHtml(sb, " >"
            + "<input type=\"hidden\" name=\"" + encodeHtml(name) + "\" value=\"" + encodeHtml(checked ? dd_true : dd_false) + "\"/> \n"
            + "</div>"
            + (label.isEmpty() ? "" : "<label class=\"col-xs-10 col-sm-8  control-label2\" >" + label + "</label>")
            + "</div>");

    }

    public static StringBuilder buildCheckboxSwitch(String name)
    {
        return buildCheckboxSwitchWithState(name, "1", "0", false);
    }
    public static StringBuilder buildCheckboxSwitchWithState (String name, String onVal, String offVal, boolean checked)
    {
        StringBuilder sb = new StringBuilder();

        appendHtml(sb, "<input cbig=\\'1\\' "
            + "type=\\'checkbox\\' "
            + "onchange=\\'if(this.checked) $(this).next().val(" + onVal + "); else $(this).next().val(" + offVal + ");\\'"
            + (checked ? " checked " : ""));
        appendHtml(sb, " ><input type=\\'hidden\\' name=\\'" + encodeHtml(name) + "\\' value=\\'" + encodeHtml(checked ? onVal : offVal) + "\\'/>");
        return sb;
    }
    public static void appendTextareaInput(StringBuilder sb, UserSession session, String name, String value, String label, String class_, boolean required, String... args)
    {
        appendHtml(sb, "<div class=\"form-group\">"
            + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + "" + label + ":</label>")
            + "<div class=\"col-sm-8 contol-holder \">"
            + "<textarea" + " class=\"form-control " + (class_ != null ? encodeHtml(class_) : "") + "\" "
            + (name != null ? " name=\"" + encodeHtml(name) + "\" " : "")
            + (required ? " required=\"required\" " : ""));

        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                }
            }
        }
        appendHtml(sb, " >" + (value != null ? encodeHtml(value) : "") + "</textarea>"
            + "</div>"
            + "</div>");
    }

    public static void appendDateSelect(StringBuilder sb, UserSession session, String name, String value, String label, boolean required, String... args)
    {
        if(isEqual(value, "-1")) value = "";
        String mo = "";
        String dy = "";
        String yr = "2020";
        try
        {
            if(!value.isEmpty())
            {
                String[] rs = splitBy("-", value);
                mo = rs[1];
                dy = rs[2];
                yr = rs[0];
            }
        }
        catch (Exception ex)
        {
            // an unparsable date leaves both selects empty
        }
        appendHtml(sb, "<div class=\"form-group\">"
            + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + "" + label + ":</label>")
            + "<div class=\"col-sm-8 contol-holder \">"
            + "<div class=\"input-group\">");
        appendHtml(sb, " <input type=\"hidden\" value=\"" + encodeHtml(value) + "\" "
            + (name != null ? " name=\"" + encodeHtml(name) + "\" " : ""));
        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\"");
                }
            }
        }
        appendHtml(sb, " /><select  "
            + (required ? " required=\"required\" " : "")
            + " onchange=\"if(this.value=='' || this.nextElementSibling.value=='')this.previousElementSibling.value=''; else this.previousElementSibling.value=this.nextElementSibling.nextElementSibling.value+'-'+this.nextElementSibling.value+'-'+this.value;\""
            + ">"
            + "    <option value='' "+(dy.equalsIgnoreCase("") ? " selected ":"")+"> </option>"
            + "    <option value='01' " + (dy.equalsIgnoreCase("01") ? " selected ":"")+">1</option>"
            + "    <option value='02' " + (dy.equalsIgnoreCase("02") ? " selected ":"")+">2</option>"
            + "    <option value='03' " + (dy.equalsIgnoreCase("03") ? " selected ":"")+">3</option>"
            + "    <option value='04' " + (dy.equalsIgnoreCase("04") ? " selected ":"")+">4</option>"
            + "    <option value='05' " + (dy.equalsIgnoreCase("05") ? " selected ":"")+">5</option>"
            + "    <option value='06' " + (dy.equalsIgnoreCase("06") ? " selected ":"")+">6</option>"
            + "    <option value='07' " + (dy.equalsIgnoreCase("07") ? " selected ":"")+">7</option>"
            + "    <option value='08' " + (dy.equalsIgnoreCase("08") ? " selected ":"")+">8</option>"
            + "    <option value='09' " + (dy.equalsIgnoreCase("09") ? " selected ":"")+">9</option>"
            + "    <option value='10' " + (dy.equalsIgnoreCase("10") ? " selected ":"")+">10</option>"
            + "    <option value='11' " + (dy.equalsIgnoreCase("11") ? " selected ":"")+">11</option>"
            + "    <option value='12' " + (dy.equalsIgnoreCase("12") ? " selected ":"")+">12</option>"
            + "    <option value='13' " + (dy.equalsIgnoreCase("13") ? " selected ":"")+">13</option>"
            + "    <option value='14' " + (dy.equalsIgnoreCase("14") ? " selected ":"")+">14</option>"
            + "    <option value='15' " + (dy.equalsIgnoreCase("15") ? " selected ":"")+">15</option>"
            + "    <option value='16' " + (dy.equalsIgnoreCase("16") ? " selected ":"")+">16</option>"
            + "    <option value='17' " + (dy.equalsIgnoreCase("17") ? " selected ":"")+">17</option>"
            + "    <option value='18' " + (dy.equalsIgnoreCase("18") ? " selected ":"")+">18</option>"
            + "    <option value='19' " + (dy.equalsIgnoreCase("19") ? " selected ":"")+">19</option>"
            + "    <option value='20' " + (dy.equalsIgnoreCase("20") ? " selected ":"")+">20</option>"
            + "    <option value='21' " + (dy.equalsIgnoreCase("21") ? " selected ":"")+">21</option>"
            + "    <option value='22' " + (dy.equalsIgnoreCase("22") ? " selected ":"")+">22</option>"
            + "    <option value='23' " + (dy.equalsIgnoreCase("23") ? " selected ":"")+">23</option>"
            + "    <option value='24' " + (dy.equalsIgnoreCase("24") ? " selected ":"")+">24</option>"
            + "    <option value='25' " + (dy.equalsIgnoreCase("25") ? " selected ":"")+">25</option>"
            + "    <option value='26' " + (dy.equalsIgnoreCase("26") ? " selected ":"")+">26</option>"
            + "    <option value='27' " + (dy.equalsIgnoreCase("27") ? " selected ":"")+">27</option>"
            + "    <option value='28' " + (dy.equalsIgnoreCase("28") ? " selected ":"")+">28</option>"
            + "    <option value='29' " + (dy.equalsIgnoreCase("29") ? " selected ":"")+">29</option>"
            + "    <option value='30' " + (dy.equalsIgnoreCase("30") ? " selected ":"")+">30</option>"
            + "    <option value='31' " + (dy.equalsIgnoreCase("31") ? " selected ":"")+">31</option>"
            + "</select>"
            + "<select  " + (required ? " required=\"required\" " : "")
            + " onchange=\"if(this.value=='' || this.previousElementSibling.value=='')this.previousElementSibling.previousElementSibling.value=''; else this.previousElementSibling.previousElementSibling.value=this.nextElementSibling.value+'-'+this.value+'-'+this.previousElementSibling.value;\""
            + ">"
            + "    <option value='' "+(mo.equalsIgnoreCase("") ? " selected ":"")+"> </option>"
            + "    <option value='01' " + (mo.equalsIgnoreCase("01") ? " selected ":"")+">Jan</option>"
            + "    <option value='02' " + (mo.equalsIgnoreCase("02") ? " selected ":"")+">Feb</option>"
            + "    <option value='03' " + (mo.equalsIgnoreCase("03") ? " selected ":"")+">Mar</option>"
            + "    <option value='04' " + (mo.equalsIgnoreCase("04") ? " selected ":"")+">Apr</option>"
            + "    <option value='05' " + (mo.equalsIgnoreCase("05") ? " selected ":"")+">May</option>"
            + "    <option value='06' " + (mo.equalsIgnoreCase("06") ? " selected ":"")+">Jun</option>"
            + "    <option value='07' " + (mo.equalsIgnoreCase("07") ? " selected ":"")+">Jul</option>"
            + "    <option value='08' " + (mo.equalsIgnoreCase("08") ? " selected ":"")+">Aug</option>"
            + "    <option value='09' " + (mo.equalsIgnoreCase("09") ? " selected ":"")+">Sep</option>"
            + "    <option value='10' " + (mo.equalsIgnoreCase("10") ? " selected ":"")+">Oct</option>"
            + "    <option value='11' " + (mo.equalsIgnoreCase("11") ? " selected ":"")+">Nov</option>"
            + "    <option value='12' " + (mo.equalsIgnoreCase("12") ? " selected ":"")+">Dec</option>"
            + "  </select>"
            + "<input type='text' maxlength='4'  value='" + encodeHtml(yr) + "' style='width:50px;display:none;' onblur=\"if(this.value=='') this.value='2020'; if(this.previousElementSibling.value!='' &&  this.previousElementSibling.previousElementSibling.value!='') this.previousElementSibling.previousElementSibling.previousElementSibling.value=this.value+'-'+this.previousElementSibling.value+'-'+this.previousElementSibling.previousElementSibling.value;\" />"
            + "<button title='Show year' class=\"btn btn-default \" style='width:20px;height:33px;margin:0;padding:0;' onclick=\"this.previousElementSibling.style.display='inline';this.parentNode.removeChild(this); return false;\" ><i class=\"fa fa-caret-right\"></i></button>"
        );
        appendHtml(sb, "</div></div></div>");
    }
    public static void appendDateRangeFilter(HttpServletRequest request, StringBuilder sb, UserSession session)
    {
        appendDateRangeFilterWithNames(request, sb, session, "", "");
    }

    public static void appendDateRangeFilterWithNames(HttpServletRequest request, StringBuilder sb, UserSession session, String startName, String stopName)
    {
        String dd1 = "";
        String dd2 = "";
        String timeFactor = "";
        if (startName.isEmpty())
        {
            startName = "startDate";
        }
        if (stopName.isEmpty())
        {
            stopName = "stopDate";
        }
        if (hasValue(requestParameter(request, startName)))
        {
            dd1 = cleanValue(requestParameter(request, startName));
        }
        if (hasValue(requestParameter(request, stopName)))
        {
            dd2 = cleanValue(requestParameter(request, stopName));
        }
        if (hasValue(requestParameter(request, startName + "_timefactor")))
        {
            timeFactor = cleanValue(requestParameter(request, startName + "_timefactor"));
        }
        addDateRangeFull(sb, session, localizeCaption(session, "Duration of time"), startName, dd1, stopName, dd2, timeFactor, false, false);
    }

    private static String encodeHtml(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

	/**
	 * Static helpers that append date and date-range form widgets as HTML to a builder. Empty
	 * arguments fall back to defaults rather than being rejected.
	 */

	public static void addDurationField(StringBuilder builder, SessionContext ctx,
			String name, String defaultValue, String timeFactor) {
		addDurationRow(builder, ctx,
				localizeCaption(ctx, "Duration of time"),
				name, defaultValue, timeFactor);
	}


	public static void addDurationRow(StringBuilder builder, SessionContext ctx, String label,
			String name, String defaultValue, String timeFactor) {
		addDateRangeFull(builder, ctx, label, name, defaultValue, "",
				"", timeFactor, false, false);
	}


	/**
	 * Reads the default "startDate"/"stopDate" parameters, so it pairs with widgets rendered with
	 * empty names.
	 */
	public static void addDateRangeFromRequest(HttpServletRequest request,
			StringBuilder builder, SessionContext ctx) {
		addDateRangeFromParams(request, builder, ctx, "", "");
	}


	/**
	 * Round-trips a submitted range. Names default exactly as in addDateRangeFull, so the
	 * parameters read here are the ones that widget posts. The time factor is read only from
	 * "<startName>_timefactor", the hidden input marked timefactordatepicker. Absent parameters
	 * stay empty, and the widget then shows today.
	 */
	public static void addDateRangeFromParams(HttpServletRequest request,
			StringBuilder builder, SessionContext ctx, String startName, String stopName) {
		String startDate = "";
		String stopDate = "";
		String timeFactor = "";

		if (startName.isEmpty()) {
			startName = "startDate";
		}
		if (stopName.isEmpty()) {
			stopName = "stopDate";
		}

		if (hasValue(requestParam(request, startName))) {
			startDate = decodeValue(requestParam(request, startName));
		}

		if (hasValue(requestParam(request, stopName))) {
			stopDate = decodeValue(requestParam(request, stopName));
		}

		if (hasValue(requestParam(request, startName + "_timefactor"))) {
			timeFactor = decodeValue(requestParam(request, startName + "_timefactor"));
		}

		// Time inputs are on for this path, unlike the plain overloads.
		addDateRangeFull(builder, ctx,
				localizeCaption(ctx, "Duration of time"),
				startName, startDate, stopName, stopDate, timeFactor,
				false, true);
	}


	/**
	 * Same as the empty range, but with the time inputs added. These are named "<name>_time" and
	 * are always rendered without a value.
	 */
	public static void addDateRangeWithTime(StringBuilder builder, SessionContext ctx) {
		addDateRangeFull(builder, ctx, "", "", "", "", "", "", false, true);
	}


	public static void addEmptyDateRange(StringBuilder builder, SessionContext ctx) {
		addDateRangeFull(builder, ctx, "", "", "", "", "", "", false, false);
	}


	public static void addDateRangeOptional(StringBuilder builder, SessionContext ctx,
			boolean required) {
		addDateRangeFull(builder, ctx, "", "", "", "", "", "", required, false);
	}


	public static void addDateRangeLabeled(StringBuilder builder, SessionContext ctx,
			String label) {
		addDateRangeFull(builder, ctx, label, "", "", "", "", "", false, false);
	}


	public static void addLabeledDateRange(StringBuilder builder, SessionContext ctx,
			String label, boolean required) {
		addDateRangeFull(builder, ctx, label, "", "", "", "", "", required, false);
	}


	public static void addDateRangeWithLabel(StringBuilder builder, SessionContext ctx,
			String label, String labelValue, boolean required) {
		addDateRangeFull(builder, ctx, "", label, "", labelValue,
				"", "", required, false);
	}


	public static void addDateRange(StringBuilder builder, SessionContext ctx, String label,
			String startName, String startValue, String stopName,
			String stopValue, String timeFactor) {
		addDateRangeFull(builder, ctx, label, startName, startValue,
				stopName, stopValue, timeFactor, false, false);
	}


	/**
	 * Rendering rules for values: an empty value means today's date in the session's time zone,
	 * and "-1" means no date. The empty check must run before the "-1" check. Otherwise "" would
	 * fall through unchanged and "-1" would never be blanked, so swapping them changes what
	 * callers get.
	 */
	public static void addDateRangeFull(StringBuilder builder, SessionContext ctx,
			String label, String startName, String startValue, String stopName,
			String stopValue, String timeFactor, boolean required, boolean showTime) {
		if (label.isEmpty()) {
			label = localizeCaption(ctx, "Duration of time");
		}

		String currentDate = currentDate(ctx.timeZone);
		if (startValue.isEmpty()) {
			startValue = currentDate;
		}
		if (stopValue.isEmpty()) {
			stopValue = currentDate;
		}
		// "-1" is turned into "" only after the today default, so a cleared date stays cleared.
		if (startValue.equals("-1")) {
			startValue = "";
		}
		if (stopValue.equals("-1")) {
			stopValue = "";
		}
		if (startName.isEmpty()) {
			startName = "startDate";
		}
		if (stopName.isEmpty()) {
			stopName = "stopDate";
		}

		// Encode exactly once, after the "-1" and empty checks and before anything is concatenated
		// into HTML. Encoding again would double-escape, for example "&" becomes "&amp;amp;".
		startValue = encodeForHtml(startValue);
		stopValue = encodeForHtml(stopValue);
		timeFactor = encodeForHtml(timeFactor);

		// Caption selection: both values empty shows "No Dates", both equal to today's date shows
		// "Today", and anything else shows "From: x To: y". The values compared here are already
		// encoded.
		String caption = localizeCaption(ctx, "No Dates");
		if (!startValue.isEmpty() || !stopValue.isEmpty()) {
			if (startValue.equals(currentDate) && stopValue.equals(currentDate)) {
				caption = localizeCaption(ctx, "Today");
			} else {
				caption = localizeCaption(ctx, "From") + ":<span class='text-info margin'>"
						+ startValue + "</span> "
						+ localizeCaption(ctx, "To") + ":<span class='text-info margin'>"
						+ stopValue + "</span>";
			}
		}

		String labelHtml = label.isEmpty() ? ""
				: "<label class=\"col-sm-4  control-label\">"
				+ (required ? "<span class='red'>* </span>" : "") + label + ":</label>";

		// The number passed to pU.updateDateRangePicker is the only thing that tells the menu
		// entries apart in the call. Reordering labels without their numbers would pair a label
		// with a different argument. -1 goes with "No Dates" and 0 to 10 with the presets. Start
		// inputs pass 1 and stop inputs pass 0 to updateDateRangePickerDate.
		appendHtml(builder, new StringBuilder()
				.append("<div class=\"form-group\">")
				.append(labelHtml)
				.append("<div class=\"col-sm-8 contol-holder \">")
				.append("<div class=\"input-group\">")
				.append("<button  class=\"btn btn-default dropdown-toggle utoggle\"  type=\"button\">")
				.append("<span>").append(caption).append("</span>")
				.append("<i class=\"fa fa-caret-down\"></i>")
				.append("</button>")
				.append("<ul role=\"menu\" class=\"dropdown-menu\" >")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,-1)\" >").append(localizeCaption(ctx, "No Dates")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,0)\" >").append(localizeCaption(ctx, "Today")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,1)\" >").append(localizeCaption(ctx, "Yesterday")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,2)\">").append(localizeCaption(ctx, "This Week")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,3)\">").append(localizeCaption(ctx, "Last Week")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,4)\">").append(localizeCaption(ctx, "This Month")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,5)\">").append(localizeCaption(ctx, "Last Month")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,6)\" >").append(localizeCaption(ctx, "This Quarter")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,7)\">").append(localizeCaption(ctx, "Last Quarter")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,8)\"> ").append(localizeCaption(ctx, "This Year")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,9)\"> ").append(localizeCaption(ctx, "Last Year")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,10)\"> ").append(localizeCaption(ctx, "Two Years Ago")).append("</a></li>")
				.append("<li style=\"display:none\">")
				.append("<input type=\"hidden\" timefactordatepicker=\"1\" name=\"")
				.append(startName).append("_timefactor\" value=\"")
				.append(timeFactor).append("\"  />")
				.append("<input type=\"hidden\"  name=\"")
				.append(stopName).append("_timefactor\" value=\"")
				.append(timeFactor).append("\"  />")
				.append("</li>")
				.append("<li style=\"width:300px; border-top: 1px solid #ccc;\">")
				.append("<div class='col-sm-6 no-margin no-padding' >").append(localizeCaption(ctx, "From")).append(":")
				.append("<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" startDate=\"1\" name=\"")
				.append(startName).append("\"  value=\"").append(startValue)
				.append("\" onblur=\"pU.updateDateRangePickerDate(this,1)\" onchange=\"pU.updateDateRangePickerDate(this,1)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" ")
				.append(required ? "required=\"required\"" : "").append(" />")
				.append(showTime ? "<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""
						+ startName + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />" : "")
				.append("</div>")
				.append("<div class='col-sm-6 no-margin no-padding'>").append(localizeCaption(ctx, "To")).append(":")
				.append("<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" stopDate=\"1\" name=\"")
				.append(stopName).append("\" value=\"").append(stopValue)
				.append("\" onblur=\"pU.updateDateRangePickerDate(this,0)\" onchange=\"pU.updateDateRangePickerDate(this,0)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  ")
				.append(required ? "required=\"required\"" : "").append(" />")
				.append(showTime ? "<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""
						+ stopName + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />" : "")
				.append("</div>")
				.append("</li>")
				.append("</ul>")
				.append("       <div class='popuppicker-blocker'></div>")
				.append("</div>")
				.append("</div>")
				.append("</div>")
				.toString());
	}


	/**
	 * Fixed field names "startDate"/"stopDate", no dropdown, caption or time factor. Values follow
	 * the same empty-means-today and "-1"-means-blank rules and are encoded at append time.
	 */
	public static void addDateRangeSimple(StringBuilder builder, SessionContext ctx,
			String label, String startValue, String stopValue, boolean required) {
		if (label.isEmpty()) {
			label = localizeCaption(ctx, "Duration of time");
		}

		String currentDate = currentDate(ctx.timeZone);
		if (startValue.isEmpty()) {
			startValue = currentDate;
		}
		if (stopValue.isEmpty()) {
			stopValue = currentDate;
		}
		if (startValue.equals("-1")) {
			startValue = "";
		}
		if (stopValue.equals("-1")) {
			stopValue = "";
		}

		String labelHtml = label.isEmpty() ? ""
				: "<label class=\"col-sm-4  control-label\">"
				+ (required ? "<span class='red'>* </span>" : "") + label + ":</label>";

		appendHtml(builder, new StringBuilder()
				.append("<div class=\"form-group\">")
				.append(labelHtml)
				.append("<div class=\"col-sm-8 contol-holder \">")
				.append("<div class=\"input-group\">")
				.append("<div class='col-sm-6 no-margin no-padding' >").append(localizeCaption(ctx, "From")).append(":")
				.append("<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" startDate=\"1\" name=\"")
				.append("startDate").append("\"  value=\"").append(encodeForHtml(startValue))
				.append("\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" ")
				.append(required ? "required=\"required\"" : "").append(" />")
				.append("</div>")
				.append("<div class='col-sm-6 no-margin no-padding'>").append(localizeCaption(ctx, "To")).append(":")
				.append("<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" stopDate=\"1\" name=\"")
				.append("stopDate").append("\" value=\"").append(encodeForHtml(stopValue))
				.append("\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  ")
				.append(required ? "required=\"required\"" : "").append(" />")
				.append("</div>")
				.append("</div>")
				.append("</div>")
				.append("</div>")
				.toString());
	}


	/**
	 * Uses the week widget, which does not default empty values to today, so both required inputs
	 * start blank.
	 */
	public static void addRequiredDateRange(StringBuilder builder, SessionContext ctx) {
		addDateWeekRange(builder, ctx, "", "", "", "", "", "", true, false);
	}


	/**
	 * Unlike addDateRangeFull, empty values stay empty here, so the caption is either "No Dates"
	 * or the From/To text and never "Today". Menu presets call pU.updateDateWeekPicker with -1 for
	 * no dates and 0 to 6 for weeks back.
	 */
	public static void addDateWeekRange(StringBuilder builder, SessionContext ctx,
			String label, String startName, String startValue, String stopName,
			String stopValue, String timeFactor, boolean required, boolean showTime) {
		if (label.isEmpty()) {
			label = localizeCaption(ctx, "Duration of time");
		}
		// "-1" and "" both end up blank in this widget.
		if (startValue.equals("-1")) {
			startValue = "";
		}
		if (stopValue.equals("-1")) {
			stopValue = "";
		}
		if (startName.isEmpty()) {
			startName = "startDate";
		}
		if (stopName.isEmpty()) {
			stopName = "stopDate";
		}

		startValue = encodeForHtml(startValue);
		stopValue = encodeForHtml(stopValue);
		timeFactor = encodeForHtml(timeFactor);

		String caption = localizeCaption(ctx, "No Dates");
		if (!startValue.isEmpty() || !stopValue.isEmpty()) {
			caption = localizeCaption(ctx, "From") + ":<span class='text-info margin'>"
					+ startValue + "</span> "
					+ localizeCaption(ctx, "To") + ":<span class='text-info margin'>"
					+ stopValue + "</span>";
		}

		String labelHtml = label.isEmpty() ? ""
				: "<label class=\"col-sm-4  control-label\">"
				+ (required ? "<span class='red'>* </span>" : "") + label + ":</label>";

		appendHtml(builder, new StringBuilder()
				.append("<div class=\"form-group\">")
				.append(labelHtml)
				.append("<div class=\"col-sm-8 contol-holder \">")
				.append("<div class=\"input-group\">")
				.append("<button  class=\"btn btn-default dropdown-toggle utoggle\"  type=\"button\">")
				.append("<span>").append(caption).append("</span>")
				.append("<i class=\"fa fa-caret-down\"></i>")
				.append("</button>")
				.append("<ul role=\"menu\" class=\"dropdown-menu\" >")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,-1)\" >").append(localizeCaption(ctx, "No Dates")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,0)\">").append(localizeCaption(ctx, "This Week")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,1)\">").append(localizeCaption(ctx, "Last Week")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,2)\">").append(localizeCaption(ctx, "Two Weeks Ago")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,3)\">").append(localizeCaption(ctx, "Three Weeks Ago")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,4)\">").append(localizeCaption(ctx, "Four Weeks Ago")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,5)\">").append(localizeCaption(ctx, "Five Weeks Ago")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,6)\">").append(localizeCaption(ctx, "Six Weeks Ago")).append("</a></li>")
				.append("<li style=\"display:none\">")
				.append("<input type=\"hidden\" timefactordatepicker=\"1\" name=\"")
				.append(startName).append("_timefactor\" value=\"")
				.append(timeFactor).append("\"  />")
				.append("<input type=\"hidden\"  name=\"")
				.append(stopName).append("_timefactor\" value=\"")
				.append(timeFactor).append("\"  />")
				.append("</li>")
				.append("<li style=\"width:300px; border-top: 1px solid #ccc;\">")
				.append("<div class='col-sm-6 no-margin no-padding' >").append(localizeCaption(ctx, "From")).append(":")
				.append("<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" startDate=\"1\" name=\"")
				.append(startName).append("\"  value=\"").append(startValue)
				.append("\" onblur=\"pU.updateDateRangePickerDate(this,1)\" onchange=\"pU.updateDateRangePickerDate(this,1)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" ")
				.append(required ? "required=\"required\"" : "").append(" />")
				.append(showTime ? "<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""
						+ startName + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />" : "")
				.append("</div>")
				.append("<div class='col-sm-6 no-margin no-padding'>").append(localizeCaption(ctx, "To")).append(":")
				.append("<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" stopDate=\"1\" name=\"")
				.append(stopName).append("\" value=\"").append(stopValue)
				.append("\" onblur=\"pU.updateDateRangePickerDate(this,0)\" onchange=\"pU.updateDateRangePickerDate(this,0)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  ")
				.append(required ? "required=\"required\"" : "").append(" />")
				.append(showTime ? "<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""
						+ stopName + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />" : "")
				.append("</div>")
				.append("</li>")
				.append("</ul>")
				.append("       <div class='popuppicker-blocker'></div>")
				.append("</div>")
				.append("</div>")
				.append("</div>")
				.toString());
	}


	public static void addDatePicker(StringBuilder builder, SessionContext ctx,
			String dateName, String dateValue) {
		addDatePickerFull(builder, ctx, dateName, dateValue, "", "", true);
	}


	public static void addOptionalDatePicker(StringBuilder builder, SessionContext ctx,
			String dateName, String dateValue) {
		addDatePickerFull(builder, ctx, dateName, "", "", dateValue, false);
	}


	/**
	 * Arguments go in addDatePickerFull's order: name, value, time factor, label.
	 */
	public static void addDatePickerWithTimefactor(StringBuilder builder,
			SessionContext ctx, String dateName, String dateValue, String timeFactor, String label) {
		addDatePickerFull(builder, ctx, dateName, dateValue, timeFactor, label, false);
	}


	public static void addDatePickerNoTime(StringBuilder builder, SessionContext ctx,
			String label, String dateName, String dateValue) {
		addDatePickerFull(builder, ctx, label, dateName, "", dateValue, false);
	}


	/**
	 * Single-date widget. An empty value means today and "-1" means blank with a "Select Date"
	 * caption. An empty name becomes "Date" and an empty label becomes "Date". The hidden time
	 * factor input is named "<dateName>_timefactor".
	 */
	public static void addDatePickerFull(StringBuilder builder, SessionContext ctx,
			String dateName, String dateValue, String timeFactor, String label,
			boolean required) {
		String caption = localizeCaption(ctx, "No Date");
		if (label.isEmpty()) {
			label = localizeCaption(ctx, "Date");
		}

		String currentDate = currentDate(ctx.timeZone);
		// a NULL value (no date stored) is shown blank, as "-1"
		if (dateValue == null) {
			dateValue = "-1";
		}
		if (dateValue.isEmpty()) {
			dateValue = currentDate;
		}
		// This runs after the today default, so only an explicit "-1" yields a blank input.
		if (dateValue.equals("-1")) {
			caption = localizeCaption(ctx, "Select Date");
			dateValue = "";
		}
		if (dateName.isEmpty()) {
			dateName = "Date";
		}
		dateValue = encodeForHtml(dateValue);
		timeFactor = encodeForHtml(timeFactor);
		// A non-empty value shows "Today" when it matches the current date, otherwise the encoded
		// date itself. For example, "2020-01-02" on another day shows as "2020-01-02".
		if (!dateValue.isEmpty()) {
			if (dateValue.equals(currentDate)) {
				caption = localizeCaption(ctx, "Today");
			} else {
				caption = dateValue;
			}
		}

		String labelHtml = label.isEmpty() ? ""
				: "<label class=\"col-sm-4  control-label\">"
				+ (required ? "<span class='red'>* </span>" : "") + label + ":</label>";

		appendHtml(builder, new StringBuilder()
				.append("<div class=\"form-group\">")
				.append(labelHtml)
				.append("<div class=\"col-sm-8 contol-holder \">")
				.append("<div class=\"input-group\">")
				.append("<button  class=\"btn btn-default dropdown-toggle utoggle\"  type=\"button\">")
				.append("<span>").append(caption).append("</span>")
				.append("<i class=\"fa fa-caret-down\"></i>")
				.append("</button>")
				.append("<ul role=\"menu\" class=\"dropdown-menu\">")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,-1)\" >").append(localizeCaption(ctx, "No Date")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,0)\" >").append(localizeCaption(ctx, "Today")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,1)\" >").append(localizeCaption(ctx, "Yesterday")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,2)\">").append(localizeCaption(ctx, "2 Days Ago")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,3)\">").append(localizeCaption(ctx, "7 Days Ago")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,4)\">").append(localizeCaption(ctx, "Begining of week")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,5)\">").append(localizeCaption(ctx, "Week end")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,6)\">").append(localizeCaption(ctx, "Begining of month")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,7)\">").append(localizeCaption(ctx, "Month end")).append("</a></li>")
				.append("<li style=\"display:none\"><input type=\"hidden\" timefactordatepicker=\"1\" name=\"")
				.append(dateName).append("_timefactor\" value=\"").append(timeFactor).append("\"  /></li>")
				.append("<li style=\"width:150px; border-top: 1px solid #ccc;\">")
				.append("<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\"  name=\"")
				.append(dateName).append("\"  value=\"").append(dateValue)
				.append("\"  onblur=\"pU.updateDatePickerDate(this)\" onchange=\"pU.updateDatePickerDate(this)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" ")
				.append(required ? "required=\"required\"" : "").append(" />")
				.append("</li>")
				.append("</ul>")
				.append("       <div class='popuppicker-blocker'></div>")
				.append("</div>")
				.append("</div>")
				.append("</div>")
				.toString());
	}


	/**
	 * Bare date input with no wrapper. The value is encoded here, and the hidden time factor input
	 * is emitted only when a name is given, as "<name>_timefactor".
	 */
	public static void addDateInput(StringBuilder builder, SessionContext ctx, String name,
			String value, String timeFactor, boolean required) {
		appendHtml(builder,
				"<input type=\"date\" datepicker=\"1\"  name=\""
						+ name + "\"  value=\"" + encodeForHtml(value)
						+ "\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
						+ (required ? "required=\"required\"" : "") + " />"
						+ (name.isEmpty() ? "" :
								"<input type=\"hidden\" timefactordatepicker=\"1\" name=\""
										+ name + "_timefactor\" value=\"" + encodeForHtml(timeFactor) + "\"  />"));
	}


	/**
	 * Same as addDateInput, with the form-control class added.
	 */
	public static void addDateInputStyled(StringBuilder builder, SessionContext ctx,
			String name, String value, String timeFactor, boolean required) {
		appendHtml(builder,
				"<input type=\"date\" datepicker=\"1\" class=\"form-control\" name=\""
						+ name + "\"  value=\"" + encodeForHtml(value)
						+ "\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
						+ (required ? "required=\"required\"" : "") + " />"
						+ (name.isEmpty() ? "" :
								"<input type=\"hidden\" timefactordatepicker=\"1\" name=\""
										+ name + "_timefactor\" value=\"" + encodeForHtml(timeFactor) + "\"  />"));
	}


	/**
	 * Escapes the five characters that matter in HTML text and in single- or double-quoted
	 * attributes. For example, a"b<c becomes a&quot;b&lt;c. Null passes through as null. The
	 * builder starts at the input length and grows when replacements are longer.
	 */
	private static String encodeForHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}


	public static void addEmptyDateInput(StringBuilder builder, SessionContext ctx) {
		appendDateTimeField(builder, ctx, "", "", "", false);
	}


	public static void addRequiredDateInput(StringBuilder builder, SessionContext ctx,
			String value) {
		appendDateTimeField(builder, ctx, "", value, "", true);
	}


    public static void appendDateTimeField(StringBuilder out, UserSession userSession, String name, String value, String display, boolean required) {
        if (display.isEmpty()) {
            display = localizeCaption(userSession, "Date/Time");
        }
        String valueplaceholder = dateFormatOf(userSession.timeZone);
        if (value.isEmpty()) {
            value = valueplaceholder;
        }
        if (value.equals("-1")) {
            value = "";
        }
        if (name.isEmpty()) {
            name = "Date";
        }
        appendHtml(out, "<div class=\"form-group\">" + (display.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + display + ":</label>\n") + "<div class=\"col-sm-8 contol-holder \">" + "<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\"" + name + "\"" + "  value=\"" + escapeAttribute(value) + "\" valueb=\"" + escapeAttribute(value) + "\"" + "  placeholder=\"YYYY-MM-DD HH:mm\"" + " pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\"" + " title=\"" + localizeCaption(userSession, "Enter a valid date and time e.g. ") + valueplaceholder + "\"" + " " + (required ? "required=\"required\"" : "") + " />" + "</div>" + "</div>");
    }

    public static void appendDateTimeInput(StringBuilder out, UserSession userSession, String name, String value, boolean required) {
        String org = value;
        if (!value.isEmpty() && !value.equals("-1")) {
            value = value.replace(" ", "T");
            if (value.length() < 19) {
                value = value + ":00";
            }
        }
        appendHtml(out, "<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\"" + name + "\"" + "  value=\"" + escapeAttribute(value) + "\" valueb=\"" + escapeAttribute(org) + "\"" + "  placeholder=\"YYYY-MM-DD hh:mm\"" + " pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\"" + " title=\"" + localizeCaption(userSession, "Enter a valid date and time e.g. ") + dateFormatOf(userSession.timeZone) + "\"" + " " + (required ? "required=\"required\"" : "") + " />");
    }

    public static void appendEmptyDateTimeField(StringBuilder out, UserSession userSession) {
        appendDateTimeRange(out, userSession, "", "", "", "", "", true);
    }

    public static void appendDateTimeRangeValues(StringBuilder out, UserSession userSession, String vstart, String vend) {
        appendDateTimeRange(out, userSession, "", "", vstart, "", vend, true);
    }

    public static void appendDateTimeRange(StringBuilder out, UserSession userSession, String display, String strstart, String vstart, String strend, String vend, boolean required) {
        if (display.isEmpty()) {
            display = localizeCaption(userSession, "Duration of time");
        }
        String valueplaceholder = dateFormatOf(userSession.timeZone);
        if (vstart.isEmpty()) {
            vstart = valueplaceholder;
        }
        if (vend.isEmpty()) {
            vend = valueplaceholder;
        }
        if (vstart.equals("-1")) {
            vstart = "";
        }
        if (vend.equals("-1")) {
            vend = "";
        }
        String org = vstart;
        String orge = vend;
        if (strstart.isEmpty()) {
            strstart = "startDate";
        }
        if (strend.isEmpty()) {
            strend = "stopDate";
        }
        // summary text of the selected range; it is not part of the generated markup
        String rangeDescription = localizeCaption(userSession, "No Dates");
        if (!vstart.isEmpty() || !vend.isEmpty()) {
            if (vstart.equals(valueplaceholder) && vend.equals(valueplaceholder)) {
                rangeDescription = localizeCaption(userSession, "Today");
            } else {
                rangeDescription = localizeCaption(userSession, "From") + ":<span class='text-info margin'>" + vstart + "</span> " + localizeCaption(userSession, "To") + ":<span class='text-info margin'>" + vend + "</span>";
            }
        }
        appendHtml(out, "<div class=\"form-group\">" + (display.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + display + ":</label>") + "<div class=\"col-sm-8 contol-holder \">" + "<div class=\"input-group\">" + "<div class='col-sm-6 no-margin no-padding' >" + localizeCaption(userSession, "From") + ":<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\"" + strstart + "\"" + "  value=\"" + escapeAttribute(vstart) + "\" valueb=\"" + escapeAttribute(org) + "\" " + " placeholder=\"YYYY-MM-DD HH:mm\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\" " + " title=\"" + localizeCaption(userSession, "Enter a valid date and time e.g. ") + valueplaceholder + "\"" + " " + (required ? "required=\"required\"" : "") + " /></div>" + "<div class='col-sm-6 no-margin no-padding'>" + localizeCaption(userSession, "To") + ":<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\"" + strend + "\"" + " value=\"" + escapeAttribute(vend) + "\" valueb=\"" + escapeAttribute(orge) + "\"" + "  placeholder=\"YYYY-MM-DD HH:mm\"" + " pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\"" + "  title=\"" + localizeCaption(userSession, "Enter a valid date and time e.g. ") + valueplaceholder + "\"" + " " + (required ? "required=\"required\"" : "") + " /></div>" + "</div>" + "</div>" + "</div>");
    }

    public static void appendTimeField(StringBuilder out, UserSession userSession, String name, String value, String display, boolean required) {
        if (display.isEmpty()) {
            display = localizeCaption(userSession, "Time");
        }
        String valueplaceholder = timeFormatOf(userSession.timeZone);
        if (value.isEmpty()) {
            value = valueplaceholder;
        }
        if (value.equals("-1")) {
            value = "";
        }
        if (name.isEmpty()) {
            name = "Time";
        }
        appendHtml(out, "<div class=\"form-group\">" + (display.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + display + ":</label>\n") + "<div class=\"col-sm-8 contol-holder \">" + "<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\"" + name + "\"" + "  value=\"" + escapeAttribute(value) + "\"" + "  placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\" " + (required ? "required=\"required\"" : "") + " />" + "</div>" + "</div>");
    }

    public static void appendTimeInput(StringBuilder out, UserSession userSession, String name, String value, boolean required) {
        appendHtml(out, "<input type=\"time\" timepicker=\"1\"  name=\"" + name + "\"" + "  value=\"" + escapeAttribute(value) + "\" " + "  placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\" " + " " + (required ? "required=\"required\"" : "") + " />");
    }

    public static void appendTimeRangeValues(StringBuilder out, UserSession userSession, String vstart, String vend) {
        appendTimeRange(out, userSession, "", "", vstart, "", vend, false);
    }

    public static void appendLabeledTimeRange(StringBuilder out, UserSession userSession, String display, String vstart, String vend) {
        appendTimeRange(out, userSession, display, "", vstart, "", vend, false);
    }

    public static void appendEmptyTimeRange(StringBuilder out, UserSession userSession) {
        appendTimeRange(out, userSession, "", "", "-1", "", "-1", false);
    }

    public static void appendTimeRange(StringBuilder out, UserSession userSession, String display, String strstart, String vstart, String strend, String vend, boolean required) {
        String valueplaceholder;
        if (display.isEmpty()) {
            display = localizeCaption(userSession, "Duration of time");
        }
        valueplaceholder = timeFormatOf(userSession.timeZone);

        if (vstart.isEmpty()) {
            vstart = valueplaceholder;
        }
        if (vend.isEmpty()) {
            vend = valueplaceholder;
        }
        if (vstart.equals("-1")) {
            vstart = "";
        }
        if (vend.equals("-1")) {
            vend = "";
        }
        if (strstart.isEmpty()) {
            strstart = "startTime";
        }
        if (strend.isEmpty()) {
            strend = "stopTime";
        }

        appendHtml(out, "<div class=\"form-group\">" + (
                display.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + display + ":</label>") + "<div class=\"col-sm-8 contol-holder \">" + "<div class=\"input-group\">" + "<div class='col-sm-6 no-margin no-padding' >" + localizeCaption(userSession, "From") + ":<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\"" + strstart + "\"" + "  value=\"" + escapeAttribute(vstart) + "\"" + "  placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"  title=\"" + localizeCaption(userSession, "Enter a valid time e.g. ") + valueplaceholder + "\" " + (required ? "required=\"required\"" : "") + " /></div>" + "<div class='col-sm-6 no-margin no-padding'>" + localizeCaption(userSession, "To") + ":<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\"" + strend + "\"" + " value=\"" + escapeAttribute(vend) + "\"" + "  placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"  title=\"" + localizeCaption(userSession, "Enter a valid time e.g. ") + valueplaceholder + "\" " + (required ? "required=\"required\"" : "") + " /></div>" + "</div>" + "</div>" + "</div>");
    }


    public static void appendDefaultLevelSelect(StringBuilder out, UserSession userSession) {
        appendLevelSelect(out, userSession, "", null);
    }

    public static void appendLevelSelect(StringBuilder out, UserSession userSession, String sel, String script) {
        String seldes = "";
        if (isSelected(sel)) {
            seldes = " selected";
        }
        appendHtml(out, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">" + localizeCaption(userSession, "Level") + ":</label>" + "<div class=\"col-sm-8 contol-holder \">" + "<select class=\"form-control\" name=\"Level\" " + (isPresent(script) ? " onchange=\"" + script + "\" " : "") + ">" + "<option value=\"\" " + seldes + ">" + localizeCaption(userSession, "Any") + "</option>");
        for (int i = 0; i < userSession.levels.size(); i++) {
            String des = "";
            if (sel.equals("" + (i + 1))) {
                des = " selected";
            }
            appendHtml(out, "<option value=\"" + (i + 1) + "\" " + des + ">" + userSession.levels.get(i) + "</option>");
        }
        appendHtml(out, "</select></div></div>");
    }

    public static void appendDefaultDeptSelect(StringBuilder out, UserSession userSession) {
        appendDeptSelect(out, userSession, "", null);
    }

    public static void appendDeptSelect(StringBuilder out, UserSession userSession, String sel, String script) {
        String seldes = "";
        if (isSelected(sel)) {
            seldes = " selected";
        }
        appendHtml(out, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">" + localizeCaption(userSession, userSession.departmentCaption()) + ":</label>" + "<div class=\"col-sm-8 contol-holder \">" + "<select class=\"form-control\" name=\"DeptID\" " + (isPresent(script) ? " onchange=\"" + script + "\" " : "") + ">" + "<option value=\"\" " + seldes + ">" + localizeCaption(userSession, "Any") + "</option>");
        for (int i = 0; i < userSession.departments.size(); i++) {
            String des = "";
            if (sel.equals("" + (i + 1))) {
                des = " selected";
            }
            appendHtml(out, "<option value=\"" + (i + 1) + "\" " + des + ">" + userSession.departments.get(i) + "</option>");
        }
        appendHtml(out, "</select></div></div>");
    }

    public static void appendDefaultLocationSelect(StringBuilder out, UserSession userSession) {
        appendLocationSelectWithHandler(out, userSession, "", null, "");
    }

    public static void appendLocationSelectFor(StringBuilder out, UserSession userSession, String cap) {
        appendLocationSelectWithHandler(out, userSession, "", cap, "");
    }

    public static void appendLocationSelectSelected(StringBuilder out, UserSession userSession, String sel) {
        appendLocationSelectWithHandler(out, userSession, sel, null, "");
    }

    public static void appendLocationSelectFiltered(StringBuilder out, UserSession userSession, String sel, String cap) {
        appendLocationSelectWithHandler(out, userSession, sel, cap, "");
    }

    public static void appendLocationSelectWithHandler(StringBuilder out, UserSession userSession, String sel, String cap, String script) {
        appendLocationField(out, userSession, sel, cap, script, "");
    }

    public static void appendLocationField(StringBuilder out, UserSession userSession, String sel, String cap, String script, String domid) {
        if (cap == null) {
            cap = "35";
        }
        if (userSession.getLocationMode() == 1 && (cap.equals("-1") || isPresent(cap) && userSession.hasPermission(cap))) {
            String seldes = "";
            if (isSelected(sel)) {
                seldes = " selected";
            }
            appendHtml(out, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">" + localizeCaption(userSession, userSession.locationCaption()) + ":</label>" + "<div class=\"col-sm-8 contol-holder\">" + "<select class=\"form-control LocationID\" name=\"LocationID\"  " + (isPresent(domid) ? " id=\"" + domid + "\" " : "") + (isPresent(script) ? " onchange=\"" + script + "\" " : "") + ">" + "<option value=\"\" " + seldes + ">" + localizeCaption(userSession, "All/Global") + "</option>");
            if (userSession.locations != null) {
                for (int i = 0; i < userSession.locations.size(); i++) {
                    if (userSession.locations.get(i).isEnabled() && (userSession.allowedLocations == null || ApplicationHelper.containsIndex(i + 1, userSession.allowedLocations))) {
                        String des = "";
                        if (sel.equals("" + (i + 1))) {
                            des = " selected";
                        }
                        appendHtml(out, "<option value=\"" + (i + 1) + "\" " + des + ">" + userSession.locations.get(i) + "</option>");
                    }
                }
            }
            appendHtml(out, "</select></div></div>");
        } else {
            if (isSelected(sel)) {
                sel = userSession.getLocationId() + "";
            }
            appendHtml(out, "<input class=\"LocationID\"  name=\"LocationID\" type=\"hidden\" value=\"" + escapeAttribute(sel) + "\" />");
        }
    }

    public static void appendLocationSelectBare(StringBuilder out, UserSession userSession, String sel, String cap, String script, String domid) {
        if (cap == null) {
            cap = "35";
        }
        if (userSession.getLocationMode() == 1 && (cap.equals("-1") || isPresent(cap) && userSession.hasPermission(cap))) {
            String seldes = "";
            if (isSelected(sel)) {
                seldes = " selected";
            }
            appendHtml(out, "<select class=\"form-control LocationID\" name=\"LocationID\"  " + (isPresent(domid) ? " id=\"" + domid + "\" " : "") + (isPresent(script) ? " onchange=\"" + script + "\" " : "") + ">" + "<option value=\"\" " + seldes + ">" + localizeCaption(userSession, "All/Global") + "</option>");
            for (int i = 0; i < userSession.locations.size(); i++) {
                if (userSession.locations.get(i).isEnabled() && (userSession.allowedLocations == null || ApplicationHelper.containsIndex(i + 1, userSession.allowedLocations))) {
                    String des = "";
                    if (sel.equals("" + (i + 1))) {
                        des = " selected";
                    }
                    appendHtml(out, "<option value=\"" + (i + 1) + "\" " + des + ">" + userSession.locations.get(i) + "</option>");
                }
            }
            appendHtml(out, "</select>");
        } else {
            if (isSelected(sel)) {
                sel = userSession.getLocationId() + "";
            }
            appendHtml(out, "<input class=\"LocationID\"  name=\"LocationID\" type=\"hidden\" value=\"" + escapeAttribute(sel) + "\" />");
        }
    }

    public static void appendNamedLocationSelect(StringBuilder out, UserSession userSession, String name, String sel, String display, boolean required, String script) {
        String seldes = "";
        appendHtml(out, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + display + ":</label>" + "<div class=\"col-sm-8 contol-holder\">" + "<select class=\"form-control LocationID\" name=\"" + name + "\"  " + (required ? " required=\"required\" " : "") + (isPresent(script) ? " onchange=\"" + script + "\" " : "") + ">" + "<option value=\"\" " + seldes + ">" + localizeCaption(userSession, "All/Global") + "</option>");
        for (int i = 0; i < userSession.locations.size(); i++) {
            if (userSession.locations.get(i).isEnabled() && (userSession.allowedLocations == null || ApplicationHelper.containsIndex(i + 1, userSession.allowedLocations))) {
                String des = "";
                if (sel.equals("" + (i + 1))) {
                    des = " selected";
                }
                appendHtml(out, "<option value=\"" + (i + 1) + "\" " + des + ">" + userSession.locations.get(i) + "</option>");
            }
        }
        appendHtml(out, "</select></div></div>");
    }

    public static void appendDefaultCurrencyField(StringBuilder out, UserSession userSession) {
        appendCurrencySelect(out, userSession, "", "", true, localizeCaption(userSession, "Currency"), (String) null, (String) null);
    }

    public static void appendRequiredCurrencyField(StringBuilder out, UserSession userSession, String sel) {
        appendCurrencySelect(out, userSession, "", sel, true, localizeCaption(userSession, "Currency"), (String) null, (String) null);
    }

    public static void appendCurrencyField(StringBuilder out, UserSession userSession, String sel) {
        appendCurrencySelect(out, userSession, "", sel, false, localizeCaption(userSession, "Currency"), (String) null, (String) null);
    }

    public static void appendCurrencySelect(StringBuilder out, UserSession userSession, String name, String sel, boolean required, String display, String script, String domid) {
        int selid = -1;
        if (isPresent(sel)) {
            selid = parseCurrencyIndex(sel);
        }
        if (name.isEmpty()) {
            name = "Currency";
        }
        appendHtml(out, "<div class=\"form-group\">" + (display.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + display + ":</label>") + "<div class=\"col-sm-8 contol-holder \">" + "<select class=\"form-control\" name=\"" + name + "\" " + (isPresent(domid) ? " id=\"" + domid + "\" " : "") + (isPresent(script) ? " onchange=\"" + script + "\" " : "") + (required ? " required=\"required\" " : "") + ">");
        if (userSession.isMultiCurrency() && userSession.currencies != null) {
            appendHtml(out, "<option togcrate='1' valuesymbol=\"\"  valuename=\"\" valueword=\"\" value=\"\" " + (selid == -1 ? " selected " : "") + ">" + localizeCaption(userSession, "All/Any") + "</option>");
            for (CurrencyColumn cur : userSession.currencies) {
                appendHtml(out, "<option togcrate=\"" + cur.getToggleRate() + "\" valuesymbol=\"" + cur.getSymbol() + "\"   valuename=\"" + cur.getName() + "\" valueword=\"" + cur.getWord() + "\" value=\"" + cur.getId() + "\" " + (selid == cur.getId() ? " selected " : "") + ">" + cur.getName() + " " + cur.getWord() + "</option>");
            }
        } else {
            appendHtml(out, "<option togcrate='1' valuesymbol=\"" + userSession.currencySymbol() + "\"  valuename=\"" + userSession.currencyName() + "\" valueword=\"" + userSession.currencyWord() + "\"  value=\"" + userSession.currencyId() + "\" >" + userSession.currencyName() + " " + userSession.currencyWord() + "</option>");
        }
        appendHtml(out, "</select></div></div>");
    }

    public static void appendDefaultCountryField(StringBuilder out, UserSession userSession) {
        appendCountrySelect(out, userSession, "", "", false, localizeCaption(userSession, "Country"), (String) null);
    }

    public static void appendCountryField(StringBuilder out, UserSession userSession, String sel) {
        appendCountrySelect(out, userSession, "", sel, false, localizeCaption(userSession, "Country"), (String) null);
    }

    public static void appendLabeledCountryField(StringBuilder out, UserSession userSession, String sel, String display) {
        appendCountrySelect(out, userSession, "", sel, false, display, (String) null);
    }

    public static void appendNamedLabeledCountryField(StringBuilder out, UserSession userSession, String name, String sel, String display) {
        appendCountrySelect(out, userSession, name, sel, false, display, (String) null);
    }

    public static void appendCountrySelect(StringBuilder out, UserSession userSession, String name, String sel, boolean required, String display, String script) {
        String seldes = "";
        if (isSelected(sel)) {
            seldes = " selected";
        }
        if (name.isEmpty()) {
            name = "Country";
        }
        appendHtml(out, "<div class=\"form-group\">" + (display.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + display + ":</label>") + "<div class=\"col-sm-8 contol-holder \">" + "<select class=\"form-control select2\" name=\"" + name + "\" " + (isPresent(script) ? " onchange=\"" + script + "\" " : "") + (required ? " required=\"required\" " : "") + ">");
        appendHtml(out, "<option value=\"\" " + seldes + ">" + localizeCaption(userSession, "Any") + "</option>" + buildCountryOptions(sel));
        appendHtml(out, "</select></div></div>");
    }

    public static String escapeAttribute(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
    }

	/**
	 * This class has no fields. Its output depends only on the argument and on the inherited
	 * isCountrySelected check, and each call builds a new string, so callers share no state.
	 */



    // Builds the HTML <option> list of countries, marking the one matching the given code as selected.
    public static String buildCountryOptions(final String selected) {
        // The caller's selected value is only ever passed to isCountrySelected and is never
        // appended, so the markup is made only of the literals below. Codes and labels are written
        // out unescaped, so a new code must not contain a double quote and a new label must not
        // contain a less-than sign.
        final StringBuilder sb = new StringBuilder();
        // The value attribute is what the form submits and what isCountrySelected compares
        // against. Changing a code here means records saved with the old code no longer preselect
        // anything. The selected attribute is an HTML boolean attribute, so its presence alone
        // marks the option, and the " selected" text inside its quotes is never read. The spaces
        // around each label sit in element text and are not part of the submitted value.
        sb.append("<option value=\"AL\"   ").append(isCountrySelected(selected, "AL") ? " selected=\" selected\" " : "").
                append(" > Albania </option>");
        // Each code appears once in this list. If two entries shared a code, both would get the
        // selected attribute, and a single-choice select would then show the later of the two.
        sb.append("<option value=\"DZ\"   ").append(isCountrySelected(selected, "DZ") ? " selected=\" selected\" " : "").
                append(" > Algeria </option>");
        sb.append("<option value=\"AS\"   ").append(isCountrySelected(selected, "AS") ? " selected=\" selected\" " : "").
                append(" > American Samoa </option>");
        sb.append("<option value=\"AD\"   ").append(isCountrySelected(selected, "AD") ? " selected=\" selected\" " : "").
                append(" > Andorra </option>");
        sb.append("<option value=\"AO\"   ").append(isCountrySelected(selected, "AO") ? " selected=\" selected\" " : "").
                append(" > Angola </option>");
        sb.append("<option value=\"AI\"   ").append(isCountrySelected(selected, "AI") ? " selected=\" selected\" " : "").
                append(" > Anguilla </option>");
        sb.append("<option value=\"AQ\"   ").append(isCountrySelected(selected, "AQ") ? " selected=\" selected\" " : "").
                append(" > Antarctica </option>");
        sb.append("<option value=\"AG\"   ").append(isCountrySelected(selected, "AG") ? " selected=\" selected\" " : "").
                append(" > Antigua And Barbuda </option>");
        sb.append("<option value=\"AR\"   ").append(isCountrySelected(selected, "AR") ? " selected=\" selected\" " : "").
                append(" > Argentina </option>");
        sb.append("<option value=\"AM\"   ").append(isCountrySelected(selected, "AM") ? " selected=\" selected\" " : "").
                append(" > Armenia </option>");
        sb.append("<option value=\"AW\"   ").append(isCountrySelected(selected, "AW") ? " selected=\" selected\" " : "").
                append(" > Aruba </option>");
        sb.append("<option value=\"AU\"   ").append(isCountrySelected(selected, "AU") ? " selected=\" selected\" " : "").
                append(" > Australia </option>");
        sb.append("<option value=\"AT\"   ").append(isCountrySelected(selected, "AT") ? " selected=\" selected\" " : "").
                append(" > Austria </option>");
        sb.append("<option value=\"AZ\"   ").append(isCountrySelected(selected, "AZ") ? " selected=\" selected\" " : "").
                append(" > Azerbaijan </option>");
        sb.append("<option value=\"BS\"   ").append(isCountrySelected(selected, "BS") ? " selected=\" selected\" " : "").
                append(" > Bahamas </option>");
        sb.append("<option value=\"BH\"   ").append(isCountrySelected(selected, "BH") ? " selected=\" selected\" " : "").
                append(" > Bahrain </option>");
        sb.append("<option value=\"BD\"   ").append(isCountrySelected(selected, "BD") ? " selected=\" selected\" " : "").
                append(" > Bangladesh </option>");
        sb.append("<option value=\"BB\"   ").append(isCountrySelected(selected, "BB") ? " selected=\" selected\" " : "").
                append(" > Barbados </option>");
        sb.append("<option value=\"BY\"   ").append(isCountrySelected(selected, "BY") ? " selected=\" selected\" " : "").
                append(" > Belarus </option>");
        sb.append("<option value=\"BE\"   ").append(isCountrySelected(selected, "BE") ? " selected=\" selected\" " : "").
                append(" > Belgium </option>");
        sb.append("<option value=\"BZ\"   ").append(isCountrySelected(selected, "BZ") ? " selected=\" selected\" " : "").
                append(" > Belize </option>");
        sb.append("<option value=\"BJ\"   ").append(isCountrySelected(selected, "BJ") ? " selected=\" selected\" " : "").
                append(" > Benin </option>");
        sb.append("<option value=\"BM\"   ").append(isCountrySelected(selected, "BM") ? " selected=\" selected\" " : "").
                append(" > Bermuda </option>");
        sb.append("<option value=\"BT\"   ").append(isCountrySelected(selected, "BT") ? " selected=\" selected\" " : "").
                append(" > Bhutan </option>");
        sb.append("<option value=\"BO\"   ").append(isCountrySelected(selected, "BO") ? " selected=\" selected\" " : "").
                append(" > Bolivia </option>");
        sb.append("<option value=\"BA\"   ").append(isCountrySelected(selected, "BA") ? " selected=\" selected\" " : "").
                append(" > Bosnia And Herzegowina </option>");
        sb.append("<option value=\"BW\"   ").append(isCountrySelected(selected, "BW") ? " selected=\" selected\" " : "").
                append(" > Botswana </option>");
        sb.append("<option value=\"BV\"   ").append(isCountrySelected(selected, "BV") ? " selected=\" selected\" " : "").
                append(" > Bouvet Island </option>");
        sb.append("<option value=\"BR\"   ").append(isCountrySelected(selected, "BR") ? " selected=\" selected\" " : "").
                append(" > Brazil </option>");
        sb.append("<option value=\"IO\"   ").append(isCountrySelected(selected, "IO") ? " selected=\" selected\" " : "").
                append(" > British Indian Ocean Territory </option>");
        sb.append("<option value=\"BN\"   ").append(isCountrySelected(selected, "BN") ? " selected=\" selected\" " : "").
                append(" > Brunei Darussalam </option>");
        sb.append("<option value=\"BG\"   ").append(isCountrySelected(selected, "BG") ? " selected=\" selected\" " : "").
                append(" > Bulgaria </option>");
        sb.append("<option value=\"BF\"   ").append(isCountrySelected(selected, "BF") ? " selected=\" selected\" " : "").
                append(" > Burkina Faso </option>");
        sb.append("<option value=\"BI\"   ").append(isCountrySelected(selected, "BI") ? " selected=\" selected\" " : "").
                append(" > Burundi </option>");
        sb.append("<option value=\"KH\"   ").append(isCountrySelected(selected, "KH") ? " selected=\" selected\" " : "").
                append(" > Cambodia </option>");
        sb.append("<option value=\"CM\"   ").append(isCountrySelected(selected, "CM") ? " selected=\" selected\" " : "").
                append(" > Cameroon </option>");
        sb.append("<option value=\"CA\"   ").append(isCountrySelected(selected, "CA") ? " selected=\" selected\" " : "").
                append(" > Canada </option>");
        sb.append("<option value=\"CV\"   ").append(isCountrySelected(selected, "CV") ? " selected=\" selected\" " : "").
                append(" > Cape Verde </option>");
        sb.append("<option value=\"KY\"   ").append(isCountrySelected(selected, "KY") ? " selected=\" selected\" " : "").
                append(" > Cayman Islands </option>");
        sb.append("<option value=\"CF\"   ").append(isCountrySelected(selected, "CF") ? " selected=\" selected\" " : "").
                append(" > Central African Republic static </option>");
        sb.append("<option value=\"TD\"   ").append(isCountrySelected(selected, "TD") ? " selected=\" selected\" " : "").
                append(" > Chad </option>");
        sb.append("<option value=\"CL\"   ").append(isCountrySelected(selected, "CL") ? " selected=\" selected\" " : "").
                append(" > Chile </option>");
        sb.append("<option value=\"CN\"   ").append(isCountrySelected(selected, "CN") ? " selected=\" selected\" " : "").
                append(" > China </option>");
        sb.append("<option value=\"CX\"   ").append(isCountrySelected(selected, "CX") ? " selected=\" selected\" " : "").
                append(" > Christmas Island </option>");
        sb.append("<option value=\"CC\"   ").append(isCountrySelected(selected, "CC") ? " selected=\" selected\" " : "").
                append(" > Cocos (Keeling) Islands </option>");
        sb.append("<option value=\"CO\"   ").append(isCountrySelected(selected, "CO") ? " selected=\" selected\" " : "").
                append(" > Columbia </option>");
        sb.append("<option value=\"KM\"   ").append(isCountrySelected(selected, "KM") ? " selected=\" selected\" " : "").
                append(" > Comoros </option>");
        sb.append("<option value=\"CG\"   ").append(isCountrySelected(selected, "CG") ? " selected=\" selected\" " : "").
                append(" > Congo </option>");
        sb.append("<option value=\"CK\"   ").append(isCountrySelected(selected, "CK") ? " selected=\" selected\" " : "").
                append(" > Cook Islands </option>");
        sb.append("<option value=\"CR\"   ").append(isCountrySelected(selected, "CR") ? " selected=\" selected\" " : "").
                append(" > Costa Rica </option>");
        // The apostrophe here is in element text, not in the double-quoted value attribute, so it
        // does not end the attribute and needs no escaping.
        sb.append("<option value=\"CI\"   ").append(isCountrySelected(selected, "CI") ? " selected=\" selected\" " : "").
                append(" > Cote D'Ivoire </option>");
        sb.append("<option value=\"HR\"   ").append(isCountrySelected(selected, "HR") ? " selected=\" selected\" " : "").
                append(" > Croatia </option>");
        sb.append("<option value=\"CU\"   ").append(isCountrySelected(selected, "CU") ? " selected=\" selected\" " : "").
                append(" > Cuba </option>");
        sb.append("<option value=\"CY\"   ").append(isCountrySelected(selected, "CY") ? " selected=\" selected\" " : "").
                append(" > Cyprus </option>");
        sb.append("<option value=\"CZ\"   ").append(isCountrySelected(selected, "CZ") ? " selected=\" selected\" " : "").
                append(" > Czech Republic static </option>");
        // Denmark - Ecuador
        sb.append("<option value=\"DK\"   ").append(isCountrySelected(selected, "DK") ? " selected=\" selected\" " : "").
                append(" > Denmark </option>");
        sb.append("<option value=\"DJ\"   ").append(isCountrySelected(selected, "DJ") ? " selected=\" selected\" " : "").
                append(" > Djibouti </option>");
        sb.append("<option value=\"DM\"   ").append(isCountrySelected(selected, "DM") ? " selected=\" selected\" " : "").
                append(" > Dominica </option>");
        sb.append("<option value=\"DO\"   ").append(isCountrySelected(selected, "DO") ? " selected=\" selected\" " : "").
                append(" > Dominican Republic static </option>");
        sb.append("<option value=\"TP\"   ").append(isCountrySelected(selected, "TP") ? " selected=\" selected\" " : "").
                append(" > East Timor </option>");
        sb.append("<option value=\"EC\"   ").append(isCountrySelected(selected, "EC") ? " selected=\" selected\" " : "").
                append(" > Ecuador </option>");
        sb.append("<option value=\"EG\"   ").append(isCountrySelected(selected, "EG") ? " selected=\" selected\" " : "").
                append(" > Egypt </option>");
        sb.append("<option value=\"GQ\"   ").append(isCountrySelected(selected, "GQ") ? " selected=\" selected\" " : "").
                append(" > Equatorial Guinea </option>");
        sb.append("<option value=\"ER\"   ").append(isCountrySelected(selected, "ER") ? " selected=\" selected\" " : "").
                append(" > Eritrea </option>");
        sb.append("<option value=\"EE\"   ").append(isCountrySelected(selected, "EE") ? " selected=\" selected\" " : "").
                append(" > Estonia </option>");
        sb.append("<option value=\"ET\"   ").append(isCountrySelected(selected, "ET") ? " selected=\" selected\" " : "").
                append(" > Ethiopia </option>");
        sb.append("<option value=\"FK\"   ").append(isCountrySelected(selected, "FK") ? " selected=\" selected\" " : "").
                append(" > Falkland Islands </option>");
        sb.append("<option value=\"FO\"   ").append(isCountrySelected(selected, "FO") ? " selected=\" selected\" " : "").
                append(" > Faroe Islands </option>");
        sb.append("<option value=\"FJ\"   ").append(isCountrySelected(selected, "FJ") ? " selected=\" selected\" " : "").
                append(" > Fiji </option>");
        sb.append("<option value=\"FI\"   ").append(isCountrySelected(selected, "FI") ? " selected=\" selected\" " : "").
                append(" > Finland </option>");
        sb.append("<option value=\"FR\"   ").append(isCountrySelected(selected, "FR") ? " selected=\" selected\" " : "").
                append(" > France </option>");
        // France and this entry are separate options with different codes, FR and FX. A stored
        // value marks whichever option's code isCountrySelected matches.
        sb.append("<option value=\"FX\"   ").append(isCountrySelected(selected, "FX") ? " selected=\" selected\" " : "").
                append(" > France, Metropolitan </option>");
        sb.append("<option value=\"GF\"   ").append(isCountrySelected(selected, "GF") ? " selected=\" selected\" " : "").
                append(" > French Guiana </option>");
        sb.append("<option value=\"PF\"   ").append(isCountrySelected(selected, "PF") ? " selected=\" selected\" " : "").
                append(" > French Polynesia </option>");
        sb.append("<option value=\"TF\"   ").append(isCountrySelected(selected, "TF") ? " selected=\" selected\" " : "").
                append(" > French Southern Territories </option>");
        sb.append("<option value=\"GA\"   ").append(isCountrySelected(selected, "GA") ? " selected=\" selected\" " : "").
                append(" > Gabon </option>");
        sb.append("<option value=\"GM\"   ").append(isCountrySelected(selected, "GM") ? " selected=\" selected\" " : "").
                append(" > Gambia </option>");
        sb.append("<option value=\"GE\"   ").append(isCountrySelected(selected, "GE") ? " selected=\" selected\" " : "").
                append(" > Georgia </option>");
        sb.append("<option value=\"DE\"   ").append(isCountrySelected(selected, "DE") ? " selected=\" selected\" " : "").
                append(" > Germany </option>");
        sb.append("<option value=\"GH\"   ").append(isCountrySelected(selected, "GH") ? " selected=\" selected\" " : "").
                append(" > Ghana </option>");
        sb.append("<option value=\"GI\"   ").append(isCountrySelected(selected, "GI") ? " selected=\" selected\" " : "").
                append(" > Gibralter </option>");
        sb.append("<option value=\"GR\"   ").append(isCountrySelected(selected, "GR") ? " selected=\" selected\" " : "").
                append(" > Greece </option>");
        sb.append("<option value=\"GL\"   ").append(isCountrySelected(selected, "GL") ? " selected=\" selected\" " : "").
                append(" > Greenland </option>");
        sb.append("<option value=\"GD\"   ").append(isCountrySelected(selected, "GD") ? " selected=\" selected\" " : "").
                append(" > Grenada </option>");
        sb.append("<option value=\"GP\"   ").append(isCountrySelected(selected, "GP") ? " selected=\" selected\" " : "").
                append(" > Guadeloupe </option>");
        sb.append("<option value=\"GU\"   ").append(isCountrySelected(selected, "GU") ? " selected=\" selected\" " : "").
                append(" > Guam </option>");
        sb.append("<option value=\"GT\"   ").append(isCountrySelected(selected, "GT") ? " selected=\" selected\" " : "").
                append(" > Guatemala </option>");
        sb.append("<option value=\"GN\"   ").append(isCountrySelected(selected, "GN") ? " selected=\" selected\" " : "").
                append(" > Guinea </option>");
        sb.append("<option value=\"GW\"   ").append(isCountrySelected(selected, "GW") ? " selected=\" selected\" " : "").
                append(" > Guinea-Bissau </option>");
        sb.append("<option value=\"GY\"   ").append(isCountrySelected(selected, "GY") ? " selected=\" selected\" " : "").
                append(" > Guyana </option>");
        sb.append("<option value=\"HT\"   ").append(isCountrySelected(selected, "HT") ? " selected=\" selected\" " : "").
                append(" > Haiti </option>");
        sb.append("<option value=\"HM\"   ").append(isCountrySelected(selected, "HM") ? " selected=\" selected\" " : "").
                append(" > Heard And Mc Donald Islands </option>");
        sb.append("<option value=\"HN\"   ").append(isCountrySelected(selected, "HN") ? " selected=\" selected\" " : "").
                append(" > Honduras </option>");
        sb.append("<option value=\"HK\"   ").append(isCountrySelected(selected, "HK") ? " selected=\" selected\" " : "").
                append(" > Hong Kong </option>");
        sb.append("<option value=\"HU\"   ").append(isCountrySelected(selected, "HU") ? " selected=\" selected\" " : "").
                append(" > Hungary </option>");
        sb.append("<option value=\"IS\"   ").append(isCountrySelected(selected, "IS") ? " selected=\" selected\" " : "").
                append(" > Iceland </option>");
        sb.append("<option value=\"IN\"   ").append(isCountrySelected(selected, "IN") ? " selected=\" selected\" " : "").
                append(" > India </option>");
        sb.append("<option value=\"ID\"   ").append(isCountrySelected(selected, "ID") ? " selected=\" selected\" " : "").
                append(" > Indonesia </option>");
        // Iran - Italy
        sb.append("<option value=\"IR\"   ").append(isCountrySelected(selected, "IR") ? " selected=\" selected\" " : "").
                append(" > Iran </option>");
        sb.append("<option value=\"IQ\"   ").append(isCountrySelected(selected, "IQ") ? " selected=\" selected\" " : "").
                append(" > Iraq </option>");
        sb.append("<option value=\"IE\"   ").append(isCountrySelected(selected, "IE") ? " selected=\" selected\" " : "").
                append(" > Ireland </option>");
        sb.append("<option value=\"IL\"   ").append(isCountrySelected(selected, "IL") ? " selected=\" selected\" " : "").
                append(" > Israel </option>");
        sb.append("<option value=\"IT\"   ").append(isCountrySelected(selected, "IT") ? " selected=\" selected\" " : "").
                append(" > Italy </option>");
        // Jamaica - Kiribati
        sb.append("<option value=\"JM\"   ").append(isCountrySelected(selected, "JM") ? " selected=\" selected\" " : "").
                append(" > Jamaica </option>");
        sb.append("<option value=\"JP\"   ").append(isCountrySelected(selected, "JP") ? " selected=\" selected\" " : "").
                append(" > Japan </option>");
        sb.append("<option value=\"JO\"   ").append(isCountrySelected(selected, "JO") ? " selected=\" selected\" " : "").
                append(" > Jordan </option>");
        sb.append("<option value=\"KZ\"   ").append(isCountrySelected(selected, "KZ") ? " selected=\" selected\" " : "").
                append(" > Kazakhstan </option>");
        sb.append("<option value=\"KE\"   ").append(isCountrySelected(selected, "KE") ? " selected=\" selected\" " : "").
                append(" > Kenya </option>");
        sb.append("<option value=\"KI\"   ").append(isCountrySelected(selected, "KI") ? " selected=\" selected\" " : "").
                append(" > Kiribati </option>");
        sb.append("<option value=\"KW\"   ").append(isCountrySelected(selected, "KW") ? " selected=\" selected\" " : "").
                append(" > Kuwait </option>");
        sb.append("<option value=\"KG\"   ").append(isCountrySelected(selected, "KG") ? " selected=\" selected\" " : "").
                append(" > Kyrgyzstan </option>");
        // The apostrophe is inside element text, so it cannot end the double-quoted value
        // attribute.
        sb.append("<option value=\"LA\"   ").append(isCountrySelected(selected, "LA") ? " selected=\" selected\" " : "").
                append(" > Lao People's Republic static </option>");
        sb.append("<option value=\"LV\"   ").append(isCountrySelected(selected, "LV") ? " selected=\" selected\" " : "").
                append(" > Latvia </option>");
        sb.append("<option value=\"LB\"   ").append(isCountrySelected(selected, "LB") ? " selected=\" selected\" " : "").
                append(" > Lebanon </option>");
        sb.append("<option value=\"LS\"   ").append(isCountrySelected(selected, "LS") ? " selected=\" selected\" " : "").
                append(" > Lesotho </option>");
        sb.append("<option value=\"LR\"   ").append(isCountrySelected(selected, "LR") ? " selected=\" selected\" " : "").
                append(" > Liberia </option>");
        sb.append("<option value=\"LY\"   ").append(isCountrySelected(selected, "LY") ? " selected=\" selected\" " : "").
                append(" > Libyan Arab Jamahiriya </option>");
        sb.append("<option value=\"LI\"   ").append(isCountrySelected(selected, "LI") ? " selected=\" selected\" " : "").
                append(" > Liechtenstein </option>");
        sb.append("<option value=\"LT\"   ").append(isCountrySelected(selected, "LT") ? " selected=\" selected\" " : "").
                append(" > Lithuania </option>");
        sb.append("<option value=\"LU\"   ").append(isCountrySelected(selected, "LU") ? " selected=\" selected\" " : "").
                append(" > Luxembourg </option>");
        sb.append("<option value=\"MO\"   ").append(isCountrySelected(selected, "MO") ? " selected=\" selected\" " : "").
                append(" > Macau </option>");
        sb.append("<option value=\"MK\"   ").append(isCountrySelected(selected, "MK") ? " selected=\" selected\" " : "").
                append(" > Macedonia </option>");
        sb.append("<option value=\"MG\"   ").append(isCountrySelected(selected, "MG") ? " selected=\" selected\" " : "").
                append(" > Madagascar </option>");
        sb.append("<option value=\"MW\"   ").append(isCountrySelected(selected, "MW") ? " selected=\" selected\" " : "").
                append(" > Malawi </option>");
        sb.append("<option value=\"MY\"   ").append(isCountrySelected(selected, "MY") ? " selected=\" selected\" " : "").
                append(" > Malaysia </option>");
        sb.append("<option value=\"MV\"   ").append(isCountrySelected(selected, "MV") ? " selected=\" selected\" " : "").
                append(" > Maldives </option>");
        sb.append("<option value=\"ML\"   ").append(isCountrySelected(selected, "ML") ? " selected=\" selected\" " : "").
                append(" > Mali </option>");
        sb.append("<option value=\"MT\"   ").append(isCountrySelected(selected, "MT") ? " selected=\" selected\" " : "").
                append(" > Malta </option>");
        sb.append("<option value=\"MH\"   ").append(isCountrySelected(selected, "MH") ? " selected=\" selected\" " : "").
                append(" > Marshall Islands </option>");
        sb.append("<option value=\"MQ\"   ").append(isCountrySelected(selected, "MQ") ? " selected=\" selected\" " : "").
                append(" > Martinique </option>");
        sb.append("<option value=\"MR\"   ").append(isCountrySelected(selected, "MR") ? " selected=\" selected\" " : "").
                append(" > Mauritania </option>");
        sb.append("<option value=\"MU\"   ").append(isCountrySelected(selected, "MU") ? " selected=\" selected\" " : "").
                append(" > Mauritius </option>");
        sb.append("<option value=\"YT\"   ").append(isCountrySelected(selected, "YT") ? " selected=\" selected\" " : "").
                append(" > Mayotte </option>");
        sb.append("<option value=\"MX\"   ").append(isCountrySelected(selected, "MX") ? " selected=\" selected\" " : "").
                append(" > Mexico </option>");
        sb.append("<option value=\"FM\"   ").append(isCountrySelected(selected, "FM") ? " selected=\" selected\" " : "").
                append(" > Micronesia </option>");
        sb.append("<option value=\"MD\"   ").append(isCountrySelected(selected, "MD") ? " selected=\" selected\" " : "").
                append(" > Moldova </option>");
        sb.append("<option value=\"MC\"   ").append(isCountrySelected(selected, "MC") ? " selected=\" selected\" " : "").
                append(" > Monaco </option>");
        sb.append("<option value=\"MN\"   ").append(isCountrySelected(selected, "MN") ? " selected=\" selected\" " : "").
                append(" > Mongolia </option>");
        sb.append("<option value=\"MS\"   ").append(isCountrySelected(selected, "MS") ? " selected=\" selected\" " : "").
                append(" > Montserrat </option>");
        sb.append("<option value=\"MA\"   ").append(isCountrySelected(selected, "MA") ? " selected=\" selected\" " : "").
                append(" > Morocco </option>");
        sb.append("<option value=\"MZ\"   ").append(isCountrySelected(selected, "MZ") ? " selected=\" selected\" " : "").
                append(" > Mozambique </option>");
        sb.append("<option value=\"MM\"   ").append(isCountrySelected(selected, "MM") ? " selected=\" selected\" " : "").
                append(" > Myanmar </option>");
        sb.append("<option value=\"NA\"   ").append(isCountrySelected(selected, "NA") ? " selected=\" selected\" " : "").
                append(" > Namibia </option>");
        sb.append("<option value=\"NX\"   ").append(isCountrySelected(selected, "NX") ? " selected=\" selected\" " : "").
                append(" > Nauru </option>");
        sb.append("<option value=\"NP\"   ").append(isCountrySelected(selected, "NP") ? " selected=\" selected\" " : "").
                append(" > Nepal </option>");
        sb.append("<option value=\"NL\"   ").append(isCountrySelected(selected, "NL") ? " selected=\" selected\" " : "").
                append(" > Netherlands </option>");
        sb.append("<option value=\"AN\"   ").append(isCountrySelected(selected, "AN") ? " selected=\" selected\" " : "").
                append(" > Netherlands Antilles </option>");
        sb.append("<option value=\"NC\"   ").append(isCountrySelected(selected, "NC") ? " selected=\" selected\" " : "").
                append(" > New Caledonia </option>");
        sb.append("<option value=\"NZ\"   ").append(isCountrySelected(selected, "NZ") ? " selected=\" selected\" " : "").
                append(" > New Zealand </option>");
        sb.append("<option value=\"NI\"   ").append(isCountrySelected(selected, "NI") ? " selected=\" selected\" " : "").
                append(" > Nicaragua </option>");
        sb.append("<option value=\"NE\"   ").append(isCountrySelected(selected, "NE") ? " selected=\" selected\" " : "").
                append(" > Niger </option>");
        sb.append("<option value=\"NG\"   ").append(isCountrySelected(selected, "NG") ? " selected=\" selected\" " : "").
                append(" > Nigeria </option>");
        sb.append("<option value=\"NU\"   ").append(isCountrySelected(selected, "NU") ? " selected=\" selected\" " : "").
                append(" > Niue </option>");
        sb.append("<option value=\"NF\"   ").append(isCountrySelected(selected, "NF") ? " selected=\" selected\" " : "").
                append(" > Norfolk Island </option>");
        // The parentheses and apostrophe are in element text only. The code, KP, is the only part
        // that is submitted or compared.
        sb.append("<option value=\"KP\"   ").append(isCountrySelected(selected, "KP") ? " selected=\" selected\" " : "").
                append(" > North Korea (People's Rep. Of Korea) </option>");
        sb.append("<option value=\"MP\"   ").append(isCountrySelected(selected, "MP") ? " selected=\" selected\" " : "").
                append(" > Northern Mariana Islands </option>");
        sb.append("<option value=\"NO\"   ").append(isCountrySelected(selected, "NO") ? " selected=\" selected\" " : "").
                append(" > Norway </option>");
        sb.append("<option value=\"OM\"   ").append(isCountrySelected(selected, "OM") ? " selected=\" selected\" " : "").
                append(" > Oman </option>");
        // Pakistan - Puerto Rico
        sb.append("<option value=\"PK\"   ").append(isCountrySelected(selected, "PK") ? " selected=\" selected\" " : "").
                append(" > Pakistan </option>");
        sb.append("<option value=\"PW\"   ").append(isCountrySelected(selected, "PW") ? " selected=\" selected\" " : "").
                append(" > Palau </option>");
        sb.append("<option value=\"PA\"   ").append(isCountrySelected(selected, "PA") ? " selected=\" selected\" " : "").
                append(" > Panama </option>");
        sb.append("<option value=\"PG\"   ").append(isCountrySelected(selected, "PG") ? " selected=\" selected\" " : "").
                append(" > Papua New Guinea </option>");
        sb.append("<option value=\"PY\"   ").append(isCountrySelected(selected, "PY") ? " selected=\" selected\" " : "").
                append(" > Paraguay </option>");
        sb.append("<option value=\"PE\"   ").append(isCountrySelected(selected, "PE") ? " selected=\" selected\" " : "").
                append(" > Peru </option>");
        sb.append("<option value=\"PH\"   ").append(isCountrySelected(selected, "PH") ? " selected=\" selected\" " : "").
                append(" > Philippines </option>");
        sb.append("<option value=\"PN\"   ").append(isCountrySelected(selected, "PN") ? " selected=\" selected\" " : "").
                append(" > Pitcairn </option>");
        sb.append("<option value=\"PL\"   ").append(isCountrySelected(selected, "PL") ? " selected=\" selected\" " : "").
                append(" > Poland </option>");
        sb.append("<option value=\"PT\"   ").append(isCountrySelected(selected, "PT") ? " selected=\" selected\" " : "").
                append(" > Portugal </option>");
        sb.append("<option value=\"PR\"   ").append(isCountrySelected(selected, "PR") ? " selected=\" selected\" " : "").
                append(" > Puerto Rico </option>");
        // Qatar - Rwanda
        sb.append("<option value=\"QA\"   ").append(isCountrySelected(selected, "QA") ? " selected=\" selected\" " : "").
                append(" > Qatar </option>");
        sb.append("<option value=\"RE\"   ").append(isCountrySelected(selected, "RE") ? " selected=\" selected\" " : "").
                append(" > Reunion </option>");
        sb.append("<option value=\"RO\"   ").append(isCountrySelected(selected, "RO") ? " selected=\" selected\" " : "").
                append(" > Romania </option>");
        sb.append("<option value=\"RU\"   ").append(isCountrySelected(selected, "RU") ? " selected=\" selected\" " : "").
                append(" > Russian Federation </option>");
        sb.append("<option value=\"RW\"   ").append(isCountrySelected(selected, "RW") ? " selected=\" selected\" " : "").
                append(" > Rwanda </option>");
        // Saint Kitts and Nevis - Suriname
        sb.append("<option value=\"KN\"   ").append(isCountrySelected(selected, "KN") ? " selected=\" selected\" " : "").
                append(" > Saint Kitts and Nevis </option>");
        sb.append("<option value=\"LC\"   ").append(isCountrySelected(selected, "LC") ? " selected=\" selected\" " : "").
                append(" > Saint Lucia </option>");
        sb.append("<option value=\"VC\"   ").append(isCountrySelected(selected, "VC") ? " selected=\" selected\" " : "").
                append(" > Saint Vincent And The Grenadines </option>");
        sb.append("<option value=\"WS\"   ").append(isCountrySelected(selected, "WS") ? " selected=\" selected\" " : "").
                append(" > Samoa </option>");
        sb.append("<option value=\"SM\"   ").append(isCountrySelected(selected, "SM") ? " selected=\" selected\" " : "").
                append(" > San Marino </option>");
        sb.append("<option value=\"ST\"   ").append(isCountrySelected(selected, "ST") ? " selected=\" selected\" " : "").
                append(" > Sao Tome And Principe </option>");
        sb.append("<option value=\"SA\"   ").append(isCountrySelected(selected, "SA") ? " selected=\" selected\" " : "").
                append(" > Saudi Arabia </option>");
        sb.append("<option value=\"SN\"   ").append(isCountrySelected(selected, "SN") ? " selected=\" selected\" " : "").
                append(" > Senegal </option>");
        sb.append("<option value=\"SC\"   ").append(isCountrySelected(selected, "SC") ? " selected=\" selected\" " : "").
                append(" > Seychelles </option>");
        sb.append("<option value=\"SL\"   ").append(isCountrySelected(selected, "SL") ? " selected=\" selected\" " : "").
                append(" > Sierra Leone </option>");
        sb.append("<option value=\"SG\"   ").append(isCountrySelected(selected, "SG") ? " selected=\" selected\" " : "").
                append(" > Singapore </option>");
        sb.append("<option value=\"SK\"   ").append(isCountrySelected(selected, "SK") ? " selected=\" selected\" " : "").
                append(" > Slovakia </option>");
        sb.append("<option value=\"SI\"   ").append(isCountrySelected(selected, "SI") ? " selected=\" selected\" " : "").
                append(" > Slovenia </option>");
        sb.append("<option value=\"SB\"   ").append(isCountrySelected(selected, "SB") ? " selected=\" selected\" " : "").
                append(" > Solomon Islands </option>");
        sb.append("<option value=\"SO\"   ").append(isCountrySelected(selected, "SO") ? " selected=\" selected\" " : "").
                append(" > Somalia </option>");
        sb.append("<option value=\"ZA\"   ").append(isCountrySelected(selected, "ZA") ? " selected=\" selected\" " : "").
                append(" > South Africa </option>");
        sb.append("<option value=\"GS\"   ").append(isCountrySelected(selected, "GS") ? " selected=\" selected\" " : "").
                append(" > South Georgia And Sth Sandwich Islands </option>");
        // Only the code, KR, takes part in matching. The label text is display only and can change
        // without affecting stored values.
        sb.append("<option value=\"KR\"   ").append(isCountrySelected(selected, "KR") ? " selected=\" selected\" " : "").
                append(" > South Korea (Republic static Of Korea) </option>");
        sb.append("<option value=\"ES\"   ").append(isCountrySelected(selected, "ES") ? " selected=\" selected\" " : "").
                append(" > Spain </option>");
        sb.append("<option value=\"LK\"   ").append(isCountrySelected(selected, "LK") ? " selected=\" selected\" " : "").
                append(" > Sri Lanka </option>");
        sb.append("<option value=\"SH\"   ").append(isCountrySelected(selected, "SH") ? " selected=\" selected\" " : "").
                append(" > St Helena </option>");
        sb.append("<option value=\"PM\"   ").append(isCountrySelected(selected, "PM") ? " selected=\" selected\" " : "").
                append(" > St Pierre and Miquelon </option>");
        sb.append("<option value=\"SU\"   ").append(isCountrySelected(selected, "SU") ? " selected=\" selected\" " : "").
                append(" > Sudan </option>");
        sb.append("<option value=\"SR\"   ").append(isCountrySelected(selected, "SR") ? " selected=\" selected\" " : "").
                append(" > Suriname </option>");
        sb.append("<option value=\"SJ\"   ").append(isCountrySelected(selected, "SJ") ? " selected=\" selected\" " : "").
                append(" > Svalbard And Jan Mayen Islands </option>");
        sb.append("<option value=\"SZ\"   ").append(isCountrySelected(selected, "SZ") ? " selected=\" selected\" " : "").
                append(" > Swaziland </option>");
        sb.append("<option value=\"SE\"   ").append(isCountrySelected(selected, "SE") ? " selected=\" selected\" " : "").
                append(" > Sweden </option>");
        sb.append("<option value=\"CH\"   ").append(isCountrySelected(selected, "CH") ? " selected=\" selected\" " : "").
                append(" > Switzerland </option>");
        sb.append("<option value=\"SY\"   ").append(isCountrySelected(selected, "SY") ? " selected=\" selected\" " : "").
                append(" > Syrian Arab Republic static </option>");
        sb.append("<option value=\"TW\"   ").append(isCountrySelected(selected, "TW") ? " selected=\" selected\" " : "").
                append(" > Taiwan </option>");
        sb.append("<option value=\"TJ\"   ").append(isCountrySelected(selected, "TJ") ? " selected=\" selected\" " : "").
                append(" > Tajikistan </option>");
        sb.append("<option value=\"TZ\"   ").append(isCountrySelected(selected, "TZ") ? " selected=\" selected\" " : "").
                append(" > Tanzania </option>");
        sb.append("<option value=\"TH\"   ").append(isCountrySelected(selected, "TH") ? " selected=\" selected\" " : "").
                append(" > Thailand </option>");
        sb.append("<option value=\"TG\"   ").append(isCountrySelected(selected, "TG") ? " selected=\" selected\" " : "").
                append(" > Togo </option>");
        sb.append("<option value=\"TK\"   ").append(isCountrySelected(selected, "TK") ? " selected=\" selected\" " : "").
                append(" > Tokelau </option>");
        sb.append("<option value=\"TO\"   ").append(isCountrySelected(selected, "TO") ? " selected=\" selected\" " : "").
                append(" > Tonga </option>");
        sb.append("<option value=\"TT\"   ").append(isCountrySelected(selected, "TT") ? " selected=\" selected\" " : "").
                append(" > Trinidad And Tobago </option>");
        sb.append("<option value=\"TN\"   ").append(isCountrySelected(selected, "TN") ? " selected=\" selected\" " : "").
                append(" > Tunisia </option>");
        sb.append("<option value=\"TR\"   ").append(isCountrySelected(selected, "TR") ? " selected=\" selected\" " : "").
                append(" > Turkey </option>");
        sb.append("<option value=\"TM\"   ").append(isCountrySelected(selected, "TM") ? " selected=\" selected\" " : "").
                append(" > Turkmenistan </option>");
        sb.append("<option value=\"TC\"   ").append(isCountrySelected(selected, "TC") ? " selected=\" selected\" " : "").
                append(" > Turks And Caicos Islands </option>");
        sb.append("<option value=\"TV\"   ").append(isCountrySelected(selected, "TV") ? " selected=\" selected\" " : "").
                append(" > Tuvalu </option>");
        sb.append("<option value=\"UG\"   ").append(isCountrySelected(selected, "UG") ? " selected=\" selected\" " : "").
                append(" > Uganda </option>");
        sb.append("<option value=\"UA\"   ").append(isCountrySelected(selected, "UA") ? " selected=\" selected\" " : "").
                append(" > Ukraine </option>");
        sb.append("<option value=\"AE\"   ").append(isCountrySelected(selected, "AE") ? " selected=\" selected\" " : "").
                append(" > United Arab Emirates </option>");
        sb.append("<option value=\"GB\"   ").append(isCountrySelected(selected, "GB") ? " selected=\" selected\" " : "").
                append(" > United Kingdom </option>");
        sb.append("<option value=\"US\"   ").append(isCountrySelected(selected, "US") ? " selected=\" selected\" " : "").
                append(" > United States </option>");
        sb.append("<option value=\"UM\"   ").append(isCountrySelected(selected, "UM") ? " selected=\" selected\" " : "").
                append(" > United States Minor Outlying Islands </option>");
        sb.append("<option value=\"UY\"   ").append(isCountrySelected(selected, "UY") ? " selected=\" selected\" " : "").
                append(" > Uruguay </option>");
        sb.append("<option value=\"UZ\"   ").append(isCountrySelected(selected, "UZ") ? " selected=\" selected\" " : "").
                append(" > Uzbekistan </option>");
        sb.append("<option value=\"VU\"   ").append(isCountrySelected(selected, "VU") ? " selected=\" selected\" " : "").
                append(" > Vanuatu </option>");
        sb.append("<option value=\"VA\"   ").append(isCountrySelected(selected, "VA") ? " selected=\" selected\" " : "").
                append(" > Vatican City State </option>");
        sb.append("<option value=\"VE\"   ").append(isCountrySelected(selected, "VE") ? " selected=\" selected\" " : "").
                append(" > Venezuela </option>");
        sb.append("<option value=\"VN\"   ").append(isCountrySelected(selected, "VN") ? " selected=\" selected\" " : "").
                append(" > Viet Nam </option>");
        sb.append("<option value=\"VG\"   ").append(isCountrySelected(selected, "VG") ? " selected=\" selected\" " : "").
                append(" > Virgin Islands (British) </option>");
        sb.append("<option value=\"VI\"   ").append(isCountrySelected(selected, "VI") ? " selected=\" selected\" " : "").
                append(" > Virgin Islands (U.S.) </option>");
        sb.append("<option value=\"WF\"   ").append(isCountrySelected(selected, "WF") ? " selected=\" selected\" " : "").
                append(" > Wallis And Futuna Islands </option>");
        sb.append("<option value=\"EH\"   ").append(isCountrySelected(selected, "EH") ? " selected=\" selected\" " : "").
                append(" > Western Sahara </option>");
        // Yemen to Zimbabwe
        sb.append("<option value=\"YE\"   ").append(isCountrySelected(selected, "YE") ? " selected=\" selected\" " : "").
                append(" > Yemen </option>");
        sb.append("<option value=\"ZR\"   ").append(isCountrySelected(selected, "ZR") ? " selected=\" selected\" " : "").
                append(" > Zaire </option>");
        sb.append("<option value=\"ZM\"   ").append(isCountrySelected(selected, "ZM") ? " selected=\" selected\" " : "").
                append(" > Zambia </option>");
        sb.append("<option value=\"ZW\"   ").append(isCountrySelected(selected, "ZW") ? " selected=\" selected\" " : "").
                append(" > Zimbabwe </option>");
        // Scotland
        sb.append("<option value=\"SD\"   ").append(isCountrySelected(selected, "SD") ? " selected=\" selected\" " : "").
                append(" > Scotland </option>");
        // Rep of ireland
        sb.append("<option value=\"RI\"   ").append(isCountrySelected(selected, "RI") ? " selected=\" selected\" " : "").
                append(" > Republic static of Ireland </option>");
        // Northern Ireland
        sb.append("<option value=\"NR\"   ").append(isCountrySelected(selected, "NR") ? " selected=\" selected\" " : "").
                append(" > Northern Ireland </option>");
        //Yugoslavia
        sb.append("<option value=\"YU\"   ").append(isCountrySelected(selected, "YU") ? " selected=\" selected\" " : "").
                append(" > Yugoslavia </option>");
        // From Scotland onward, entries follow Zimbabwe instead of sitting in their alphabetical
        // place. The browser lists options in the order they are appended, so moving a line moves
        // its entry in the dropdown without changing its code.
        sb.append("<option value=\"SV\"   ").append(isCountrySelected(selected, "SV") ? " selected=\" selected\" " : "").
                append(" > El Salvador </option>");
        sb.append("<option value=\"AF\"   ").append(isCountrySelected(selected, "AF") ? " selected=\" selected\" " : "").
                append(" > Afghanistan </option>");
        sb.append("<option value=\"IM\"   ").append(isCountrySelected(selected, "IM") ? " selected=\" selected\" " : "").
                append(" > Isle of Man </option>");
        sb.append("<option value=\"IW\"   ").append(isCountrySelected(selected, "IW") ? " selected=\" selected\" " : "").
                append(" > Isle of Wight </option>");
        sb.append("<option value=\"JE\"   ").append(isCountrySelected(selected, "JE") ? " selected=\" selected\" " : "").
                append(" > Jersey </option>");
        // This is the only one-letter code. The extra space just keeps the markup the same width
        // as the two-letter entries and has no effect on parsing. A stored value must be exactly
        // "G" for this entry to be marked.
        sb.append("<option value=\"G\"    ").append(isCountrySelected(selected, "G") ? " selected=\" selected\" " : "").
                append(" > Guernsey </option>");
        // This catch-all entry is always appended last, so it sits at the bottom of the rendered
        // list whatever is added above it. To keep it last, add new entries before this line.
        sb.append("<option value=\"ZZ\"   ").append(isCountrySelected(selected, "ZZ") ? " selected=\" selected\" " : "").
                append(" > Others Not Shown </option>");
        // The result is a run of option elements only, with no enclosing select and no empty
        // placeholder. When no code matches, a single-choice select shows and submits its first
        // option by default, which here is Albania, AL.
        return sb.toString();
    }



    /**
     * Writes a popup search box with no title and no extra form attributes.
     *
     * @param resps      output to write to
     * @param w          current session
     * @param id         id of the activity, used to register the newly created popup with the responsive interface
     * @param idcontents id of the element to load data into on response
     * @param formaction action of the search form
     */
    public static void writePopupBox(StringBuilder resps, UserSession w, String id, String idcontents, String formaction) {
        // No attributes are passed, so attrs is an empty array and only the form tag is closed.
        writePopupBoxContents(resps, w, id, idcontents, formaction, null);
    }

    /**
     * Writes a popup search box and opens its form.
     *
     * @param resps      output to write to
     * @param w          current session
     * @param id         id of the activity, used to register the newly created popup with the responsive interface
     * @param idcontents id of the element to load data into on response
     * @param formaction action of the search form
     * @param title      title of the box, may be null
     * @param attrs      extra form attributes in name/value pairs, written as attr="value"; pairs with an empty value are skipped
     */
    public static void writePopupBoxContents(StringBuilder resps, UserSession w, String id, String idcontents,
            String formaction, String title, String... attrs) {
        // The outer div takes idcontents as a class, and the empty div inside takes the id
        // idcontents + "contents". The form's target "#" + idcontents + "contents" points at that
        // div, so results land inside this popup. The form is left open, so the caller writes its
        // fields and then writeFetchDataFooter. That footer closes the form and the three divs
        // still open here: box-body, box and popups.
        appendHtml(resps, new StringBuilder().append("<div    class=\"popups ").append(idcontents).append(" hideonprint\">")
                .append("          <div id=\"").append(idcontents)
                .append("contents\" class=\"popdatatarget \" ></div>")
                //START  BOX
                .append("          <div class=\"box box-widget searchdivs\" >")
                // start box header
                .append("<div class=\"box-header with-border\">")
                // begin title
                .append("<h3 class=\"box-title\">")
                // append title
                .append(title != null ? title : "")
                // end title
                .append("</h3>")
                // start box tools
                .append("<div class=\"box-tools pull-right\">")
                // start collapse button
                .append("<button data-widget=\"collapse\" onclick=\"$(this).parents('.searchdivs').eq(0).prev().children().hide()\" class=\"btn btn-box-tool mr5 searchcolapser\" type=\"button\">")
                // begin the collapsing buttons text
                .append(localizeCaption(w, "Popup Search Box"))
                // add the icon
                .append("<i class=\"fa fa-minus\"></i>")
                // close the collapse button
                .append("</button>")
                // start the close button
                .append("<button  class=\"btn btn-box-tool ml5 searchcloser\" onclick=\"pU['")
                // append the popup id to hide
                .append(id)
                // append the on click function and pass id to close it
                .append("'].Hide();\" type=\"button\">")
                // append the button text
                .append(localizeCaption(w, "Close Box"))
                // append the button close icon
                .append("<i class=\"fa fa fa-times\"></i>")
                // end box tools
                .append("</div>")
                // end box header
                .append("</div>")
                //START  BOX BODY
                .append("<div class=\"box-body\" >")
                // make the small gap
                .append("       ")
                // START FORM
                .append("<form  class=\"datasearchform popupickerform form-horizontal\" method=\"post\"  rpMode=\"1\"  action=\"")
                // append the form action
                .append(formaction)
                // start the target attribute
                .append("\" target=\"#")
                // append target to write results to
                .append(idcontents)
                // add the contents
                .append("contents\"").toString());

        // Attributes are taken in name/value pairs, so an odd count drops all of them. A null
        // value throws NullPointerException. Values are written as given, so they must not contain
        // a double quote.
        if (attrs != null && attrs.length % 2 == 0) {
            for (int i = 0; i < attrs.length; i += 2) {
                if (!attrs[i + 1].isEmpty()) {
                    appendHtml(resps, " " + attrs[i] + "=\"" + attrs[i + 1] + "\" ");
                }
            }
        }
        // close the form tag
        appendHtml(resps, " > ");
    }


    /**
     * Writes the data fetching button in the footer section and closes the popup box
     *
     * @param resps
     * @param w
     */
    public static void writeFetchDataFooter(StringBuilder resps, UserSession w) {

        appendHtml(resps, new StringBuilder()
                //END FORM CONTENTS
                // ADD FETCH data button to footer and start footer
                .append("                   <div class=\"box-footer\">   <button class=\"btn btn-primary pull-right\" type=\"submit\">")
                .append(localizeCaption(w, "Fetch Data")).append("</button>").append("                   </div>   \n")
                .append("   ")
                .append("</form>")
                .append("   ")
                // put a separator
                .append("            \n")
                //END BOX BODY
                // close the box
                .append("</div>")
                // put a separator
                .append("            \n")
                // end the popup contents
                .append("          </div>")
                .append("</div>")
                .toString());

    }

    /**
     * Writes a search box and opens its form
     *
     * @param resps
     * @param w
     */
    public static void writeSearchBox(StringBuilder resps, UserSession w, String idcontents, String... htmlparams) {
        // Uses rpMode 1, the same value the popup form uses.
        writeSearchBoxWithRpMode(resps, w, idcontents, 1, htmlparams);
    }

    /**
     * Writes a search box with the given rpMode and opens its form
     *
     * @param resps
     * @param w
     */
    public static void writeSearchBoxWithRpMode(StringBuilder resps, UserSession w, String idcontents, int rpMode, String... htmlparams) {
        // Opens the box, its body and the form, which stays open for the caller's fields. The form
        // targets "#" + idcontents + "datatarget", an element that only writeChartTargets creates.
        // Pair this with writeChartTargets or writeFetchDataChart, which also close the form and
        // both divs. No action attribute is written unless htmlparams supplies one.
        appendHtml(resps, new StringBuilder().append("          <div class=\"box box-widget searchdivs hideonprint\" id=\"").append(idcontents)
                .append("searchid\" >").append("<div class=\"box-header with-border\">").append("<h3 class=\"box-title\"> </h3>")
                .append("<div class=\"box-tools pull-right\">")
                .append("<button data-widget=\"collapse\" class=\"btn btn-box-tool searchcolapser\" type=\"button\">")
                .append(localizeCaption(w, "Search Box"))
                .append("<i class=\"fa fa-minus\"></i>").append("</button>")
                .append("</div>").append("</div>").append("<div class=\"box-body\" >").append("       ")
                .append("<form  class=\"datasearchform form-horizontal\" method=\"post\" rpMode=\"")
                .append(rpMode).append("\"  target=\"#").append(idcontents).append("datatarget\" ").append(" ").toString());

        // Same pairing rule as the popup attributes: an odd count drops every pair, and empty
        // values are skipped.
        if (htmlparams != null && htmlparams.length % 2 == 0) {
            for (int i = 0; i < htmlparams.length; i += 2) {
                if (!htmlparams[i + 1].isEmpty()) {
                    appendHtml(resps, " " + htmlparams[i] + "=\"" + htmlparams[i + 1] + "\" ");
                }
            }
        }

        // close the form tag
        appendHtml(resps, " >");
    }

    /**
     * Closes the search form and writes the chart and data targets
     *
     * @param w
     * @param resps
     */
    public static void writeFetchDataChart(StringBuilder resps, UserSession w, String idcontents) {

        writeChartTargets(resps, w, idcontents, localizeCaption(w, "Fetch Data"));
    }

    /**
     * Closes the search form with the given button caption and writes the chart and data targets
     *
     * @param w
     * @param resps
     */
    public static void writeChartTargets(StringBuilder resps, UserSession w, String idcontents, String fetchdata) {
        // Closes the form, box-body and box opened by writeSearchBoxWithRpMode. The chart and data
        // targets come after the box, outside the form. The data div's id must stay idcontents +
        // "datatarget" to match the form's target.
        appendHtml(resps, new StringBuilder()

                //END FORM CONTENTS
                // ADD FETCH data button to footer and start footer
                .append("                   <div class=\"box-footer\">   <button class=\"btn btn-primary pull-right\" type=\"submit\">")
                .append(fetchdata).append("</button>")
                .append("                   </div>   \n")
                .append("   ")
                //END FORM
                .append("</form>")
                .append("   ")
                // put a separator
                .append("            \n")
                //END BOX BODY
                // close the box
                .append("</div>")
                // put a separator
                .append("            \n")
                //END BOX
                .append("          </div>")
                /* contents of box */
                .append("<div  class=\"scrolldiv table-responsive\">")
                /* chart data will be put inside the chart target */
                .append("<div id=\"").append(idcontents).append("charttarget\" class=\"datatarget\" > </div>")
                /*contents of box */
                .append("</div> \n")
                /*data will be put inside div/tabl*/
                .append("<div id=\"").append(idcontents).append("datatarget\" class=\"datatarget\" > </div> \n")
                .toString());

    }

    /**
     * Writes the form that can be used to do registration/editing
     *
     * @param w
     * @param resps
     * @param idcontents
     * @param htmlparams
     */
    public static void writeResponseForm(StringBuilder resps, UserSession w, String idcontents, String... htmlparams) {
        //START BOX FOR data form
        appendHtml(resps, new StringBuilder()
                // target to write responses to
                .append("<div id=\"").append(idcontents).append("responsetarget\" class=\"responsetarget\" > </div> \n")
                //START BOX/form
                .append("<div>")
                .append("<form id=\"").append(idcontents)
                // give an id
                .append("regeditform\"  class=\"dataentryform form-horizontal hideonprint1\" method=\"post\"   target=\"#")
                .append(idcontents).append("responsetarget\"").toString());

        // Same pairing rule: an odd count drops every pair, and empty values are skipped.
        if (htmlparams != null && htmlparams.length % 2 == 0) {
            for (int i = 0; i < htmlparams.length; i += 2) {
                if (!htmlparams[i + 1].isEmpty()) {
                    appendHtml(resps, " " + htmlparams[i] + "=\"" + htmlparams[i + 1] + "\" ");
                }
            }
        }
        // close the form tag
        appendHtml(resps, " > ");

        // Written right after the form tag so the stamp, form id and token are inside the form and
        // get posted.
        writeHiddenInputs(resps, idcontents, w);
    }

    /**
     * Writes the form footer with the cancel and run buttons and closes the form
     *
     * @param w
     * @param resps
     * @param idcontents
     */
    public static void writeFormButtons(StringBuilder resps, UserSession w, String idcontents, String cancelcaption, String cancelaction,
            String runcaption, String actionOverride) {
        // The buttons link to the form through form="…regeditform", the id used by
        // writeResponseForm and openDataEntryForm. That link holds even if a button sits outside
        // the form element.
        appendHtml(resps, "                   <div class=\"box-footer mainformcontrols hideonprint\">   ");

        // A cancel action turns the button into type="button" running that script. Without one it
        // is a reset button.
        if (cancelaction != null) {
            appendHtml(resps, "<button onclick=\"" + cancelaction + "\" class=\"btn btn-default\" type=\"button\" form=\"" + idcontents + "regeditform\">"
                    + cancelcaption + "</button>");

        } else {
            appendHtml(resps, "<button class=\"btn btn-default\" type=\"reset\" form=\"" + idcontents + "regeditform\">" + cancelcaption
                    + "</button>");
        }

        // An override turns the run button into type="button", so submission is left to that
        // script.
        if (actionOverride != null) {
            appendHtml(resps, "<button onclick=\"" + actionOverride + "\" class=\"btn btn-primary pull-right\" type=\"button\" form=\"" + idcontents
                    + "regeditform\">" + runcaption + "</button>");

        } else {
            appendHtml(resps, "" + "<button  class=\"btn btn-primary pull-right\" type=\"submit\" form=\"" + idcontents + "regeditform\">"
                    + runcaption + "<i class=\"fa fa-arrow-circle-right\"></i></button>");
        }

        // Closes the "<div><form" opened by writeResponseForm or openDataEntryForm.
        appendHtml(resps, "                   </div>   \n" + "</form></div>");
    }

    /**
     * Writes form with the cancel and submit buttons
     *
     * @param w
     * @param resps
     * @param idcontents
     */
    public static void writeCancelSubmitButtons(StringBuilder resps, UserSession w, String idcontents) {

        writeFormButtons(resps, w, idcontents, localizeCaption(w, "Cancel/Reset"), null, localizeCaption(w, "Submit"), null);
    }

    /**
     * Writes form with the cancel and submit buttons using the given captions
     *
     * @param w
     * @param resps
     * @param idcontents
     */
    public static void writeSubmitButtonsOnly(StringBuilder resps, UserSession w, String idcontents, String nameofthecancelbutton, String btnname) {

        writeFormButtons(resps, w, idcontents, nameofthecancelbutton, null, btnname, null);
    }

    /**
     * Writes form with the cancel and submit buttons, the submit button validates the form
     *
     * @param w
     * @param resps
     * @param idcontents
     */
    public static void writeValidatedFormButtons(StringBuilder resps, UserSession w, String idcontents) {

        // The run button calls pU.ps.<idcontents>.Validate() instead of submitting directly.
        writeFormButtons(resps, w, idcontents, localizeCaption(w, "Cancel/Reset"), null, localizeCaption(w, "Submit"),
                "pU.ps." + idcontents + ".Validate()");

    }

    /**
     * Writes a footer for the form with the given actions
     *
     * @param resps
     * @param w
     * @param idcontents
     * @param actions
     */
    public static void writeFormFooter(StringBuilder resps, UserSession w, String idcontents, String actions) {

        appendHtml(resps, new StringBuilder()

                // start footer with the given actions
                .append("                   <div class=\"box-footer mainformcontrols\">   ").append(actions)
                .append("                   </div>   \n")
                .append("   ").append("</form>")
                .append("</div>")
                .toString());

    }

    /**
     * opens the data entry form
     *
     * @param resps
     * @param w
     * @param idcontents
     * @param htmlparams
     */
    public static void openDataEntryForm(StringBuilder resps, UserSession w, String idcontents, String... htmlparams) {
        //add the form
        appendHtml(resps, "<div><form id=\"" + idcontents
                // give an id
                + "regeditform\"  class=\"dataentryform form-horizontal hideonprint1\" method=\"post\"  ");

        // Same pairing rule: an odd count drops every pair, and empty values are skipped.
        if (htmlparams != null && htmlparams.length % 2 == 0) {
            for (int i = 0; i < htmlparams.length; i += 2) {
                if (!htmlparams[i + 1].isEmpty()) {
                    appendHtml(resps, " " + htmlparams[i] + "=\"" + htmlparams[i + 1] + "\" ");
                }
            }
        }
        // close the form tag
        appendHtml(resps, " > ");

        // Written right after the form tag so the hidden values are posted with the form.
        writeHiddenInputs(resps, idcontents, w);
    }

    /**
     * writes form buttons
     *
     * @param resps
     * @param w
     * @param idcontents
     * @param cancelCaption
     * @param submitcaption
     */
    public static void writeOptionalFormButtons(StringBuilder resps, UserSession w, String idcontents, String cancelCaption,
            String submitcaption) {

        writeConfigurableFormButtons(resps, w, idcontents, cancelCaption, null, submitcaption, null);
    }

    /**
     * Writes the form buttons with the default captions
     *
     * @param w
     * @param resps
     * @param idcontents
     */
    public static void writeDefaultFormButtons(StringBuilder resps, UserSession w, String idcontents) {

        writeConfigurableFormButtons(resps, w, idcontents, localizeCaption(w, "Cancel/Reset"), null, localizeCaption(w, "Submit"), null);
    }

    /**
     * writes cancel and submit button, a button with a null caption is left out
     *
     * @param w
     * @param resps
     * @param idcontents
     * @param cancelCaption
     * @param submitcaption
     */
    public static void writeConfigurableFormButtons(StringBuilder resps, UserSession w, String idcontents, String cancelCaption, String cancelaction, String submitcaption,
            String submitaction) {

        // A null caption leaves that button out. Unlike writeFormButtons, no footer div is
        // written, but the form and its div are still closed.
        if (cancelCaption != null) {
            if (cancelaction != null) {
                appendHtml(resps, "<button onclick=\"" + cancelaction + "\" class=\"btn btn-default\" type=\"button\" form=\"" + idcontents + "regeditform\">"
                        + cancelCaption + "</button>");

            } else {
                appendHtml(resps, "<button class=\"btn btn-default\" type=\"reset\" form=\"" + idcontents + "regeditform\">" + cancelCaption + "</button>");
            }
        }

        if (submitcaption != null) {
            if (submitaction != null) {
                appendHtml(resps, "<button onclick=\"" + submitaction + "\" class=\"btn btn-primary pull-right\" type=\"button\" form=\"" + idcontents
                        + "regeditform\">" + submitcaption + "</button>");

            } else {
                appendHtml(resps, "<button  class=\"btn btn-primary pull-right\" type=\"submit\" form=\"" + idcontents + "regeditform\">"
                        + submitcaption + "<i class=\"fa fa-arrow-circle-right\"></i></button>");
            }
        }

        //close the form
        appendHtml(resps, "</form></div>");
    }

    public static void writeHiddenInputs(StringBuilder resps, String idcontents, UserSession w) {

        writeHiddenInputsWithIds(resps, idcontents, w, false);
    }

    /**
     * These inputs are what checkDuplicateSubmission reads back. The input named by csrfKey
     * carries the token, LastUpdate carries the render stamp, and formscriptid feeds the form id.
     * With showid false no id attributes are written. With showid true each id is idcontents plus
     * a suffix, for example "ordersLastUpdate".
     */
    public static void writeHiddenInputsWithIds(StringBuilder resps, String idcontents, UserSession w, boolean showid) {
        //add last updated value
        appendHtml(resps, "<input " + (showid ? "id=\"" + idcontents + "LastUpdate\"" : "") + "  class=\"activitylastupdate\" name=\"LastUpdate\" type=\"hidden\" value=\""
                + currentStamp() + "\" />");
        appendHtml(resps, "<input " + (showid ? "id=\"" + idcontents + "formscriptid\"" : "") + "  class=\"formscriptid\" name=\"formscriptid\" type=\"hidden\" value=\""
                + idcontents + "\" />");

        // csrf token
        appendHtml(resps, "<input " + (showid ? "id=\"" + idcontents + "csrfcontrol\"" : "") + " csrfcontrol=\"1\" name=\"" + w.csrfKey + "\" type=\"hidden\" value=\""
                + w.csrfToken + "\" />");

    }

    /**
     * Checks submission and does not allow resubmission to happen
     *
     * @param t
     * @param db
     * @param w
     */
    public static void verifyFormSubmission(HttpServletRequest t, DbConnection db, UserSession w) {

        // Always checks the token. Passing false to checkDuplicateSubmission skips the token check
        // and runs only the repeat check.
        checkDuplicateSubmission(t, db, w, true);

    }

    /**
     * Checks submission and does not allow resubmission to happen
     *
     * @param t
     * @param db
     * @param w
     */
    @SneakyThrows
    public static void checkDuplicateSubmission(HttpServletRequest t, DbConnection db, UserSession w, boolean writeoutput) {
        // do not allow submissions from other people

        // check csrf
        if (writeoutput) {
            String tokenkey = "";
            // The token is expected under a parameter named after the session's own csrfKey, as
            // written by writeHiddenInputsWithIds.
            String tokensubmission = getParameter(t, w.csrfKey);

            //check if submission
            if (isBlank(tokensubmission) && hasText(getParameter(t, "csrftoken"))) {
                // Fallback for posts that carry the token under the fixed names csrftoken and
                // csrftokenkey. It applies only when the key-named parameter is blank.
                tokenkey = getParameter(t, "csrftokenkey");
                tokensubmission = getParameter(t, "csrftoken");

                // The supplied key must equal the session key, ignoring case. Otherwise the token
                // is blanked, so the comparison below rejects it.
                if (!tokenkey.equalsIgnoreCase(w.csrfKey)) {
                    tokensubmission = "";
                }
            }

            // A null, blank or different token is rejected. The comparison ignores case.
            if (tokensubmission == null || !tokensubmission.equalsIgnoreCase(w.csrfToken)) {
                // a missing or mismatching token is rejected
                w.addMessage("<br/>" + localizeCaption(w,
                        "The form/data you just submitted is discarded because it could not be verified"));
                // The message is added before throwing so the user sees why nothing happened.
                // Throwing stops the caller's processing of the submission. @SneakyThrows lets a
                // checked exception leave without a throws clause.
                throw new SubmissionDiscardedException("");
            }
        }

        // Without a usable LastUpdate value the repeat check is skipped entirely, though the token
        // check above has already run. "123" and "-4.5" pass the pattern, while "1e5" and "12abc"
        // return here.
        String formlastupdated = readParameter(t, "LastUpdate");
        // the value goes into the query unquoted, so only a plain number is accepted
        if (isBlank(formlastupdated) || !formlastupdated.matches("-?\\d+(\\.\\d+)?")) {
            return;
        }

        //get the site
        String url = t.getRequestURL().toString();
        // This id must be computed exactly as in recordFormSubmission, or the check never finds
        // the rows written there. Adding the request URL's hash means the same formscriptid posted
        // to two different URLs counts as two forms. The int addition wraps silently on overflow,
        // and both methods wrap the same way.
        int fid = getIntParameter(t, "formscriptid") + url.hashCode();
        //
        int usrid = w.getUserId();

        // LastUpdate holds the stamp written when the form was rendered. A row for this user, form
        // id and stamp therefore means that same rendering was already recorded by
        // recordFormSubmission. Call this before processing and record only after it.
        QueryResult lst = db.query(
                "select * from `formlog` where `UserID`=" + usrid + " and `Scriptid`=" + fid + "  and `Code`=" + formlastupdated);
        if (lst.next()) {
            w.addMessage("<br/>" + localizeCaption(w,
                    "The form/data you just submitted is discarded because it has already been  submitted and processed not long ago"));
            lst.close();
            throw new SubmissionDiscardedException("");
        }
        //close the query
        lst.close();
    }

    /**
     * Records the submission so that it can not be submitted again
     *
     * @param t
     * @param db
     * @param w
     */
    public static void recordFormSubmission(HttpServletRequest t, DbConnection db, UserSession w) {
        //read the value and use it to mark as submitted
        String formlastupdated = getParameter(t, "LastUpdate");
        // the value goes into the query unquoted, so only a plain number is accepted
        if (isBlank(formlastupdated) || !formlastupdated.matches("-?\\d+(\\.\\d+)?")) {
            // Same acceptance rule as the check. A value rejected here is never recorded.
            return;
        }
        //get the site
        String url = t.getRequestURL().toString();
        // Must match the id computed in checkDuplicateSubmission. Any change to either formula
        // makes earlier rows unreachable, so repeat submissions go undetected.
        int fid = getIntParameter(t, "formscriptid") + url.hashCode();
        //
        int usrid = w.getUserId();

        // "insert ignore" skips a row that clashes with an existing key instead of failing. If
        // nothing gets written here, a repeat of this submission is not rejected later.
        try {
            //now lets record the submission
            db.execute("insert ignore into `formlog` set `UserID`=" + usrid + ", `Scriptid`=" + fid + " ,`Code`=" + formlastupdated);
        } catch (Exception e) {
            // failures to record are ignored
        }

    }

    /**
     * Translates/ localizes based on the selected language
     *
     * @param w
     * @param input
     * @return the translation, or the input when there is none
     */
    public static String localize(UserSession w, String input) {

        // When there is no translation, the input text itself is returned, so callers never get
        // null for a non-null input.
        String translated = w.translate(input);
        if (translated == null) {
            if (debugMode) {
            }
            return input;
        }
        return translated;
    }

    /**
     * Translates/localizes captions
     *
     * @param w
     * @param input
     * @return the translation, or the input when there is none
     */
    public static String localizeCaption(UserSession w, String input) {
        // Same fallback for captions: the input is returned when no translation exists.
        String translated = w.translateCaption(input);
        if (translated == null) {
            if (debugMode) {
            }
            return input;
        }
        return translated;
    }

    /**
     * Writes page header Section
     *
     * @param resps
     * @param w
     */
    public static void writeHeaderSections(StringBuilder resps, UserSession w) {
        // write the header
        appendHeader(resps, w);
          /* creates a menu view */
        appendSidebar(resps, w);
    }

    /**
     * Writes page footer Section
     *
     * @param resps
     * @param w
     */
    public static void writeFooterSections(StringBuilder resps, UserSession w) {
        // add footer
        appendFooter(resps, w);

        appendNotificationSound(resps, w);
        //core closings
        appendPageEnd(resps, w);
    }

    public  static void initialize() {
        initializeBase();

    }

    // ---- basic writers ----

    public static void append(StringBuilder sb, String s) { sb.append(s); }
    public static void appendHtml(StringBuilder sb, String s) { sb.append(s); }
    public static void write(StringBuilder sb, String s) { sb.append(s); }
    public static void appendText(StringBuilder sb, String s) { sb.append(s); }
    public static void appendRaw(StringBuilder sb, String s) { sb.append(s); }
    public static void appendOutput(StringBuilder sb, String s) { sb.append(s); }
    public static void appendContent(StringBuilder sb, String s) { sb.append(s); }
    public static void appendRawHtml(StringBuilder sb, String s) { sb.append(s); }
    public static void writeRaw(StringBuilder sb, String s) { sb.append(s); }
    public static void writeHtml(StringBuilder sb, String s) { sb.append(s); }
    public static void appendXml(StringBuilder sb, String s) { sb.append(s); }
    public static void appendMessage(StringBuilder sb, String s) { sb.append(s); }
    public static void appendScript(StringBuilder sb, String s) { sb.append(s); }
    public static void appendScript(StringBuilder sb, String path, boolean mustExist, String rootPath) { appendScriptInclude(sb, path, mustExist, rootPath); }
    public static void appendContent(StringBuilder sb, StringBuilder s) { sb.append(s); }
    public static void appendBuilder(StringBuilder sb, StringBuilder s) { sb.append(s); }
    public static void appendBuffer(StringBuilder sb, StringBuilder s) { sb.append(s); }
    public static void appendRow(StringBuilder sb, StringBuilder s) { sb.append(s); }
    public static void appendCustomerRows(StringBuilder sb, StringBuilder s) { sb.append(s); }

    public static void appendLine(StringBuilder sb, String s) { sb.append(s).append('\n'); }
    public static void appendHtmlLine(StringBuilder sb, String s) { appendLine(sb, s); }

    public static void appendJsonArray(StringBuilder sb, JSONArray a) { sb.append(a.toString()); }

    public static String appendSuffix(String s, String suffix) { return s + suffix; }
    public static String appendPercent(String s, String suffix) { return appendSuffix(s, suffix); }

    /** Replaces every occurrence of from with to inside sb. */
    public static void appendReplaced(StringBuilder sb, String from, String to) {
        if (from == null || from.isEmpty()) {
            return;
        }
        int i = sb.indexOf(from);
        while (i >= 0) {
            sb.replace(i, i + from.length(), to);
            i = sb.indexOf(from, i + to.length());
        }
    }

    public static void appendStackTrace(Exception e, StringBuilder sb) {
        java.io.StringWriter sw = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(sw));
        sb.append(sw);
    }

    /** Appends the text of a file; a file that cannot be read adds nothing. */
    public static void appendFileContents(StringBuilder sb, String path) {
        try {
            sb.append(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            // nothing to add
        }
    }

    // ---- writers to the response ----

    public static void writeOutput(java.io.PrintWriter out, String s) { out.print(s); }
    public static void writeOutput(java.io.PrintWriter out, StringBuilder s) { out.print(s); }
    public static void write(java.io.PrintWriter out, StringBuilder s) { writeOutput(out, s); }
    public static void writeContent(java.io.PrintWriter out, StringBuilder s) { writeOutput(out, s); }
    public static void writeBuilder(java.io.PrintWriter out, StringBuilder s) { writeOutput(out, s); }
    public static void writeText(java.io.PrintWriter out, String s) { writeOutput(out, s); }
    public static void writeHtml(java.io.PrintWriter out, String s) { writeOutput(out, s); }
    public static void writeMessage(java.io.PrintWriter out, String s) { writeOutput(out, s); }
    public static void writeJson(java.io.PrintWriter out, JSONObject json) { out.print(json.toString()); }
    public static void writeLine(java.io.PrintWriter out, String s) { out.println(s); }
    public static void writeLine(java.io.PrintWriter out, StringBuilder s) { out.println(s); }

    @SneakyThrows
    public static void writeResponse(javax.servlet.http.HttpServletResponse response, StringBuilder s) {
        writeOutput(response.getWriter(), s);
    }

    /**
     * Copies a file to the writer. The bytes are read as ISO-8859-1, the servlet default
     * encoding, so they reach the client unchanged when no other encoding has been set.
     */
    @SneakyThrows
    public static void writeFile(java.io.PrintWriter out, java.io.File file) {
        out.write(new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1));
        out.flush();
    }

    @SneakyThrows
    public static void writeFile(java.io.File file, String content) {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        java.nio.file.Files.write(file.toPath(), (content == null ? "" : content).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static void writeFile(String path, String content) { writeFile(new java.io.File(path), content); }
    public static void writeTextFile(String path, String content) { writeFile(new java.io.File(path), content); }

    // ---- form groups ----

    public static void appendFormGroupClose(StringBuilder sb, UserSession s) { closeFormGroup(sb, s); }
    public static void appendFormGroupEnd(StringBuilder sb, UserSession s) { closeFormGroup(sb, s); }
    public static void appendGroupClose(StringBuilder sb, UserSession s) { closeFormGroup(sb, s); }
    public static void appendGroupEnd(StringBuilder sb, UserSession s) { closeFormGroup(sb, s); }
    public static void writeFormGroupEnd(StringBuilder sb, UserSession s) { closeFormGroup(sb, s); }
    public static void writeFieldClose(StringBuilder sb, UserSession s) { closeFormGroup(sb, s); }

    public static void appendFormGroupOpen(StringBuilder sb, UserSession s, String label) { openFormGroup(sb, s, label); }
    public static void appendFormGroup(StringBuilder sb, UserSession s, String label) { openFormGroup(sb, s, label); }
    public static void appendLabel(StringBuilder sb, UserSession s, String label) { openFormGroup(sb, s, label); }
    public static void appendFilterLabel(StringBuilder sb, UserSession s, String label) { openFormGroup(sb, s, label); }
    public static void appendLabelRow(StringBuilder sb, UserSession s, String label, boolean required) { openFormGroup(sb, s, label, required); }

    public static void appendHtml(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendFormGroup(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendFormGroupWithHtml(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendFieldGroup(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendFieldRow(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendLabeledField(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendLabeledHtml(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendLabeledRow(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendLabeledSelect(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendSelectWithLabel(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendSearchSelect(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendRadioGroup(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendSection(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendSection(StringBuilder sb, UserSession s, String label, boolean required, String html) { formGroup(sb, s, label, required, html); }
    public static void appendRow(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendFormField(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void writeLabeledHtml(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void writeCustomHtmlField(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void writeRow(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void writeSelectField(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }

    // ---- hidden inputs ----

    public static void appendHiddenField(StringBuilder sb, UserSession s, String name, String value, String... args) { appendHiddenInput(sb, s, name, value, args); }
    public static void writeHiddenField(StringBuilder sb, UserSession s, String name, String value, String... args) { appendHiddenInput(sb, s, name, value, args); }
    public static void appendHiddenInputs(StringBuilder sb, UserSession s, String name, String value, String[] args) { appendHiddenInput(sb, s, name, value, args); }

    public static void writeHiddenFields(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void appendHiddenFields(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void appendHiddenInputs(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void appendHiddenScriptName(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void appendFormToken(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void appendSessionFields(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void appendScriptName(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void appendFormHiddenScript(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void appendBatchHiddenFields(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void appendRpModeField(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void writeSessionField(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void writeHiddenSession(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void writeHiddenScript(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void writeHiddenScriptName(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void writeScriptName(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void writeFormHiddenFields(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void writeContext(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void writeScriptInputs(StringBuilder sb, String id, UserSession s, boolean showid) { writeHiddenInputsWithIds(sb, id, s, showid); }

    // ---- forms: opening and closing ----

    /**
     * Opens a form for id. Parameters carrying an rpMode open a data-entry form (writeResponseForm),
     * any other parameters open a search box (writeSearchBox).
     */
    private static void openForm(StringBuilder sb, UserSession s, String id, String... params) {
        boolean entry = false;
        if (params != null) {
            for (int i = 0; i + 1 < params.length; i += 2) {
                if ("rpMode".equalsIgnoreCase(params[i])) {
                    entry = true;
                }
            }
        }
        if (entry) {
            writeResponseForm(sb, s, id, params);
        } else {
            writeSearchBox(sb, s, id, params);
        }
    }

    /** True when the last form opened in sb for id is a data-entry form. */
    private static boolean isEntryFormOpen(StringBuilder sb, String id) {
        return sb.lastIndexOf("id=\"" + id + "regeditform\"") > sb.lastIndexOf("id=\"" + id + "searchid\"");
    }

    /** Closes the form opened by openForm: entry forms get the cancel/submit buttons, search boxes the fetch button and targets. */
    private static void closeForm(StringBuilder sb, UserSession s, String id) {
        if (isEntryFormOpen(sb, id)) {
            writeCancelSubmitButtons(sb, s, id);
        } else {
            writeFetchDataChart(sb, s, id);
        }
    }

    /** Like closeForm with a caption for the submit button; a caption given as markup is used as the footer's actions. */
    private static void closeForm(StringBuilder sb, UserSession s, String id, String caption) {
        if (caption != null && caption.trim().startsWith("<")) {
            writeFormFooter(sb, s, id, caption);
        } else if (isEntryFormOpen(sb, id)) {
            writeFormButtons(sb, s, id, localizeCaption(s, "Cancel/Reset"), null, caption, null);
        } else {
            writeChartTargets(sb, s, id, caption);
        }
    }

    public static void appendFormHeader(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendFormOpen(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendFormStart(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendHiddenModeFields(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendHiddenRpMode(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendFormHiddenFields(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendHiddenFields(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendHiddenFields(StringBuilder sb, UserSession s, String id, String key, String value) { openForm(sb, s, id, key, value); }
    public static void appendHiddenInputs(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendHiddenInputs(StringBuilder sb, UserSession s, String id, String key, String value) { openForm(sb, s, id, key, value); }
    public static void appendLink(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendPageHeader(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendReportHeader(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendRpForm(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendSearchBox(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendSearchFilters(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendSearchForm(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendSearchFormOpen(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendSectionHeader(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendTabHeader(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendFilterHeader(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendFilterFields(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendPickerScript(StringBuilder sb, UserSession s, String id, String[] params) { openForm(sb, s, id, params); }
    public static void appendToolbar(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendChartCallbacks(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendChartSetup(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendChartScript(StringBuilder sb, UserSession s, String id, String[] params) { openForm(sb, s, id, params); }
    public static void appendChartScripts(StringBuilder sb, UserSession s, String id, String[] params) { openForm(sb, s, id, params); }
    public static void appendScriptIncludes(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeFormHeader(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeFormHeader(StringBuilder sb, String id, UserSession s) { openForm(sb, s, id); }
    public static void writeFormOpen(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeFormStart(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeFormStart(StringBuilder sb, String id, UserSession s) { openForm(sb, s, id); }
    public static void writeEditFormHeader(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeFilterForm(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeFilterHeader(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeFilterHeader(StringBuilder sb, String id, UserSession s) { openForm(sb, s, id); }
    public static void writeFilterPanel(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeFilterBar(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeFilterBox(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeSearchForm(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeSearchFormHeader(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeSearchFormOpen(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeSearchFormFields(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeSearchHeader(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeSearchFilter(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeHeader(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeAutoSubmitForm(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeFormSetup(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeFormAttributes(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeFormFields(StringBuilder sb, UserSession s, String id, String[] params) { openForm(sb, s, id, params); }
    public static void writeHeaderInputs(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeRpFormFields(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeRpModeField(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeRpModeInputs(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeRpModeInputs(StringBuilder sb, String id, UserSession s) { openForm(sb, s, id); }
    public static void writeReportFilters(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeFilters(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeHiddenSearchFields(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeHiddenFields(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeHiddenFields(StringBuilder sb, UserSession s, String id, String key, String value) { openForm(sb, s, id, key, value); }
    public static void writeMenuBar(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeNavBar(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeChartHeader(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeChartSetup(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeChartCallbacks(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeChartScripts(StringBuilder sb, UserSession s, String id, String[] params) { openForm(sb, s, id, params); }
    public static void writeCallbackScript(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeCallbackScripts(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writePopupConfig(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeRpScript(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeScriptBlock(StringBuilder sb, UserSession s, String id, String[] params) { openForm(sb, s, id, params); }

    public static void appendBatchScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendFooterScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendFormFooter(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendFormEnd(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendFormClose(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendSearchFooter(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendPageScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendSubmitButtons(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendSubmitButtons(StringBuilder sb, UserSession s, String id, String caption) { closeForm(sb, s, id, caption); }
    public static void appendSubmitButton(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendSubmitButton(StringBuilder sb, UserSession s, String id, String caption) { closeForm(sb, s, id, caption); }
    public static void appendSaveButton(StringBuilder sb, UserSession s, String id, String caption) { closeForm(sb, s, id, caption); }
    public static void appendCancelSubmitButtons(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendSubmitRow(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendPageFooter(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendClosing(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendReportScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendSearchFormEnd(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendSearchScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendFormInit(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendChartContainer(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendChartTarget(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendChartTargets(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendChartInit(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendChartScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendChartScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFooter(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFooterScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFormEnd(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFormScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeSubmitButtons(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeSubmitButton(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeSubmitFooter(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeSubmitRow(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeSubmitSection(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeSaveButtons(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeSaveButtons(StringBuilder sb, UserSession s, String id, String caption) { closeForm(sb, s, id, caption); }
    public static void writeConfirmButton(StringBuilder sb, UserSession s, String id, String caption) { closeForm(sb, s, id, caption); }
    public static void writeFilterFooter(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFilterScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFilterScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFormClose(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFormTail(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFormActions(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFooterBlock(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFooterButtons(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFooterSection(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFooterScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeDefaultFooter(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeEditFormFooter(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeReportFooter(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeScriptFooter(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeSearchScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeTableScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writePageFooter(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeHtmlFooter(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFormFooterScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFetchDataScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeDefaultScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeReportScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeReportScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeTabsClose(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeChartContainer(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeChartInit(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeChartScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeChartScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeChartData(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeScriptBlock(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendExportScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendValidationScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }

    // search-box and popup closers without an id
    public static void appendPickerFooter(StringBuilder sb, UserSession s) { writeFetchDataFooter(sb, s); }
    public static void appendPopupFooter(StringBuilder sb, UserSession s) { writeFetchDataFooter(sb, s); }
    public static void writePopupFooter(StringBuilder sb, UserSession s) { writeFetchDataFooter(sb, s); }

    public static void appendPopupHeader(StringBuilder sb, UserSession s, String id, String idcontents, String action) { writePopupBox(sb, s, id, idcontents, action); }
    public static void appendPopupScript(StringBuilder sb, UserSession s, String id, String idcontents, String action) { writePopupBox(sb, s, id, idcontents, action); }
    public static void appendPickerScript(StringBuilder sb, UserSession s, String id, String idcontents, String action) { writePopupBox(sb, s, id, idcontents, action); }
    public static void writePopupHeader(StringBuilder sb, UserSession s, String id, String idcontents, String action) { writePopupBox(sb, s, id, idcontents, action); }
    public static void writePickerHeader(StringBuilder sb, UserSession s, String id, String idcontents, String action) { writePopupBox(sb, s, id, idcontents, action); }
    public static void writePickerScript(StringBuilder sb, UserSession s, String id, String idcontents, String action) { writePopupBox(sb, s, id, idcontents, action); }
    public static void writePickerScripts(StringBuilder sb, UserSession s, String id, String idcontents, String action) { writePopupBox(sb, s, id, idcontents, action); }
    public static void writePickerScript(StringBuilder sb, UserSession s, String id, String idcontents, String action, String title, String... attrs) { writePopupBoxContents(sb, s, id, idcontents, action, title, attrs); }

    // form parts without an id
    public static void writeFormHeader(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendFormHeader(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendFormFooter(StringBuilder sb, UserSession s) { appendDefaultLocationSelect(sb, s); }
    public static void writeFooter(StringBuilder sb, UserSession s) { writeFetchDataFooter(sb, s); }
    public static void writeFooterScripts(StringBuilder sb, UserSession s) { writeFetchDataFooter(sb, s); }
    public static void writeFormEnd(StringBuilder sb, UserSession s) { writeFetchDataFooter(sb, s); }
    public static void writePopupPicker(StringBuilder sb, UserSession s, String id, String idcontents, String action) { writePopupBox(sb, s, id, idcontents, action); }

    // ---- dates ----

    public static void appendEmptyDateRange(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendDateRangeFields(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendDateRangeDefault(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendDateRangeDefaults(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendDateRangeSection(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendDefaultDateRange(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendDateFilter(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendDateFilters(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void writeDateRange(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void writeDateRangeFields(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void writeDateRangeFilter(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void writeEmptyDateRange(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void writeFilterDates(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void writeDateFilter(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }

    public static void appendDateFilters(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
    public static void appendDateRangeFields(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
    public static void writeDateFilters(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
    public static void writeDateFilter(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }

    public static void appendDateRange(StringBuilder sb, UserSession s, String label, String startName, String startValue, String stopName, String stopValue, String timeFactor) {
        addDateRange(sb, s, label, startName, startValue, stopName, stopValue, timeFactor);
    }
    public static void appendDateRange(StringBuilder sb, UserSession s, String label, String startValue, String stopValue, String timeFactor) {
        addDateRange(sb, s, label, "", startValue, "", stopValue, timeFactor);
    }
    public static void appendDurationField(StringBuilder sb, UserSession s, String label, String startName, String startValue, String stopName, String stopValue, boolean required) {
        addDateRangeFull(sb, s, label, startName, startValue, stopName, stopValue, "", required, false);
    }
    public static void appendDateFilter(StringBuilder sb, UserSession s, String label, boolean required) { addLabeledDateRange(sb, s, label, required); }
    public static void appendDateLabel(StringBuilder sb, UserSession s, String label) { addDateRangeLabeled(sb, s, label); }
    public static void writeDateFilter(StringBuilder sb, UserSession s, String label) { addDateRangeLabeled(sb, s, label); }
    public static void writeDateRangePicker(StringBuilder sb, UserSession s, String label) { addDateRangeLabeled(sb, s, label); }

    // single date: name, value, time factor, label
    public static void appendDateField(StringBuilder sb, UserSession s, String name, String value, String timeFactor, String label, boolean required) {
        addDatePickerFull(sb, s, name, value, timeFactor, label, required);
    }
    public static void appendDateField(StringBuilder sb, UserSession s, String name, String value, String timeFactor, String label) {
        addDatePickerFull(sb, s, name, value, timeFactor, label, false);
    }
    public static void appendDateField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) {
        appendDateTimeField(sb, s, name, value, label, required);
    }
    public static void appendDateField(StringBuilder sb, UserSession s, String name, String label) { addDatePickerFull(sb, s, name, "", "", label, false); }
    public static void appendDateField(StringBuilder sb, UserSession s, String label) { addDatePickerFull(sb, s, "", "", "", label, false); }
    public static void appendDateInput(StringBuilder sb, UserSession s, String name, String value, String timeFactor, String label, boolean required) {
        addDatePickerFull(sb, s, name, value, timeFactor, label, required);
    }
    public static void appendDateInput(StringBuilder sb, UserSession s, String name, String label) { addDatePickerFull(sb, s, name, "", "", label, false); }
    public static void writeDateField(StringBuilder sb, UserSession s, String name, String value, String timeFactor, String label, boolean required) {
        addDatePickerFull(sb, s, name, value, timeFactor, label, required);
    }
    public static void writeDateField(StringBuilder sb, UserSession s, String name, String value, String timeFactor, String label) {
        addDatePickerFull(sb, s, name, value, timeFactor, label, false);
    }
    public static void writeDateInput(StringBuilder sb, UserSession s, String name, String value, String timeFactor, String label, boolean required) {
        addDatePickerFull(sb, s, name, value, timeFactor, label, required);
    }
    public static void appendDateScripts(StringBuilder sb, UserSession s) { writeDateScripts(sb, s); }

    // ---- location, department, level, currency ----

    public static void appendLocationSelect(StringBuilder sb, UserSession s) { appendDefaultLocationSelect(sb, s); }
    public static void appendLocationFilter(StringBuilder sb, UserSession s) { appendDefaultLocationSelect(sb, s); }
    public static void appendLocationPicker(StringBuilder sb, UserSession s) { appendDefaultLocationSelect(sb, s); }
    public static void appendDefaultLocation(StringBuilder sb, UserSession s) { appendDefaultLocationSelect(sb, s); }
    public static void appendLocationFields(StringBuilder sb, UserSession s) { appendDefaultLocationSelect(sb, s); }
    public static void appendLocationOptions(StringBuilder sb, UserSession s) { appendDefaultLocationSelect(sb, s); }
    public static void writeLocationSelect(StringBuilder sb, UserSession s) { appendDefaultLocationSelect(sb, s); }
    public static void writeLocationFilter(StringBuilder sb, UserSession s) { appendDefaultLocationSelect(sb, s); }
    public static void writeLocationPicker(StringBuilder sb, UserSession s) { appendDefaultLocationSelect(sb, s); }
    public static void writeDefaultLocationSelect(StringBuilder sb, UserSession s) { appendDefaultLocationSelect(sb, s); }

    public static void appendLocationSelect(StringBuilder sb, UserSession s, String sel) { appendLocationSelectSelected(sb, s, sel); }
    public static void appendLocationFilter(StringBuilder sb, UserSession s, String sel) { appendLocationSelectSelected(sb, s, sel); }
    public static void appendLocationPicker(StringBuilder sb, UserSession s, String sel) { appendLocationSelectSelected(sb, s, sel); }
    public static void writeLocationSelect(StringBuilder sb, UserSession s, String sel) { appendLocationSelectSelected(sb, s, sel); }
    public static void writeLocationPicker(StringBuilder sb, UserSession s, String sel) { appendLocationSelectSelected(sb, s, sel); }
    public static void writeLocationField(StringBuilder sb, UserSession s, String sel) { appendLocationSelectSelected(sb, s, sel); }
    public static void writeLocationInput(StringBuilder sb, UserSession s, String sel) { appendLocationSelectSelected(sb, s, sel); }
    public static void writeLocationFilter(StringBuilder sb, UserSession s, String sel) { appendLocationSelectSelected(sb, s, sel); }

    public static void appendLocationSelect(StringBuilder sb, UserSession s, String sel, String cap) { appendLocationSelectFiltered(sb, s, sel, cap); }
    public static void appendLocationFilter(StringBuilder sb, UserSession s, String sel, String cap) { appendLocationSelectFiltered(sb, s, sel, cap); }
    public static void appendLocationPicker(StringBuilder sb, UserSession s, String sel, String cap) { appendLocationSelectFiltered(sb, s, sel, cap); }
    public static void appendLocationSearch(StringBuilder sb, UserSession s, String sel, String cap) { appendLocationSelectFiltered(sb, s, sel, cap); }
    public static void writeLocationSelect(StringBuilder sb, UserSession s, String sel, String cap) { appendLocationSelectFiltered(sb, s, sel, cap); }
    public static void writeLocationPicker(StringBuilder sb, UserSession s, String sel, String cap) { appendLocationSelectFiltered(sb, s, sel, cap); }
    public static void writeLocationFilter(StringBuilder sb, UserSession s, String sel, String cap) { appendLocationSelectFiltered(sb, s, sel, cap); }

    public static void appendLocationSelect(StringBuilder sb, UserSession s, String sel, String cap, String script) { appendLocationSelectWithHandler(sb, s, sel, cap, script); }
    public static void appendLocationFilter(StringBuilder sb, UserSession s, String sel, String cap, String script) { appendLocationSelectWithHandler(sb, s, sel, cap, script); }
    public static void appendLocationHidden(StringBuilder sb, UserSession s, String sel, String cap, String script) { appendLocationSelectWithHandler(sb, s, sel, cap, script); }
    public static void writeLocationSelect(StringBuilder sb, UserSession s, String sel, String cap, String script) { appendLocationSelectWithHandler(sb, s, sel, cap, script); }
    public static void writeLocationPicker(StringBuilder sb, UserSession s, String sel, String cap, String script) { appendLocationSelectWithHandler(sb, s, sel, cap, script); }

    public static void appendLocationSelectWithCallback(StringBuilder sb, UserSession s, String sel, String cap, String script, String domid) { appendLocationField(sb, s, sel, cap, script, domid); }
    public static void writeLocationPicker(StringBuilder sb, UserSession s, String sel, String cap, String script, String domid) { appendLocationField(sb, s, sel, cap, script, domid); }

    public static void appendLocationPicker(StringBuilder sb, UserSession s, String name, String sel, String display, boolean required, String script) {
        appendNamedLocationSelect(sb, s, name, sel, display, required, script);
    }

    public static void appendDepartmentPicker(StringBuilder sb, UserSession s) { appendDefaultDeptSelect(sb, s); }
    public static void appendDeptFilter(StringBuilder sb, UserSession s) { appendDefaultDeptSelect(sb, s); }
    public static void writeDepartmentPicker(StringBuilder sb, UserSession s) { appendDefaultDeptSelect(sb, s); }
    public static void writeDeptPicker(StringBuilder sb, UserSession s) { appendDefaultDeptSelect(sb, s); }
    public static void writeDeptSelect(StringBuilder sb, UserSession s) { appendDefaultDeptSelect(sb, s); }
    public static void writeLevelPicker(StringBuilder sb, UserSession s) { appendDefaultLevelSelect(sb, s); }

    public static void appendCurrencyFilter(StringBuilder sb, UserSession s, String sel) { appendCurrencyField(sb, s, sel); }
    public static void appendCurrencyPicker(StringBuilder sb, UserSession s, String sel) { appendCurrencyField(sb, s, sel); }
    public static void appendCurrencyFilter(StringBuilder sb, UserSession s, String name, String sel, boolean required, String display, String script, String domid) {
        appendCurrencySelect(sb, s, name, sel, required, display, script, domid);
    }
    public static void appendCurrencyPicker(StringBuilder sb, UserSession s, String name, String sel, boolean required, String display, String script, String domid) {
        appendCurrencySelect(sb, s, name, sel, required, display, script, domid);
    }

    // ---- checkboxes ----

    public static void appendCheckbox(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }
    public static void appendCheckboxField(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }
    public static void appendCheckboxFilter(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }
    public static void appendCheckboxOption(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }
    public static void appendCheckboxRow(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }
    public static void appendCheckboxSwitch(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }
    public static void writeCheckbox(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }
    public static void writeCheckboxField(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }
    public static void writeCheckboxInput(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }
    public static void writeShowAccountsCheckbox(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }
    public static void appendCheckboxRow(StringBuilder sb, UserSession s, String name, String value, boolean checked, String label, String script, String... args) { appendCheckboxInput(sb, s, name, value, checked, label, script, args); }

    // ---- text, number and other inputs ----

    public static void appendTextFilter(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
    public static void appendFilterInput(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
    public static void appendSearchField(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
    public static void appendSearchInput(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
    public static void appendTextField(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
    public static void appendIdField(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
    public static void writeTextField(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
    public static void writeTextInput(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
    public static void writeFormField(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }

    public static void appendTextFilter(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void appendTextField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void appendInputField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void appendSearchField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void writeFilterField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void writeTextField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void writeSearchInput(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void writeStockIdInput(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }

    public static void appendTextField(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
    public static void appendTextFieldMaxLength(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
    public static void appendInputField(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
    public static void writeTextField(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }

    public static void appendTextField(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendTextInputWithId(sb, s, name, value, label, id); }
    public static void appendTextFieldWithId(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendTextInputWithId(sb, s, name, value, label, id); }
    public static void appendSearchInput(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendTextInputWithId(sb, s, name, value, label, id); }

    public static void appendReadonlyField(StringBuilder sb, UserSession s, String name, String value, String label) { appendReadonlyTextInput(sb, s, name, value, label); }
    public static void appendReadonlyField(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendReadonlyTextInputWithId(sb, s, name, value, label, id); }
    public static void appendIdField(StringBuilder sb, UserSession s, String name, String value, String label) { appendReadonlyTextInput(sb, s, name, value, label); }
    public static void appendIdField(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendReadonlyTextInputWithId(sb, s, name, value, label, id); }
    public static void writeIdField(StringBuilder sb, UserSession s, String name, String value, String label) { appendReadonlyTextInput(sb, s, name, value, label); }

    public static void appendPasswordInput(StringBuilder sb, UserSession s, boolean required, String label, int maxLength, String... args) { appendTextInputWithFlagMaxLength(sb, s, required, label, maxLength, args); }
    public static void appendSearchInput(StringBuilder sb, UserSession s, boolean required, String label, int maxLength, String... args) { appendTextInputWithFlagMaxLength(sb, s, required, label, maxLength, args); }
    public static void appendSpinner(StringBuilder sb, UserSession s, boolean required, String label, int maxLength, String... args) { appendTextInputWithFlagMaxLength(sb, s, required, label, maxLength, args); }
    public static void writeTextInput(StringBuilder sb, UserSession s, boolean required, String label, int maxLength, String... args) { appendTextInputWithFlagMaxLength(sb, s, required, label, maxLength, args); }
    public static void writeTextInput(StringBuilder sb, UserSession s, boolean required, String label, String... args) { appendTextInputWithFlag(sb, s, required, label, args); }

    public static void appendEmailInput(StringBuilder sb, UserSession s, String name, String value, String label) { emailField(sb, s, name, value, label); }
    public static void appendEmailInput(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { emailField(sb, s, name, value, label, required); }

    public static void appendIntegerInput(StringBuilder sb, UserSession s, String name, String value, String label) { integerField(sb, s, name, value, label); }
    public static void appendIntegerInput(StringBuilder sb, UserSession s, String name, String value, String label, int max) { integerField(sb, s, name, value, label, max); }
    public static void appendIntegerInput(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { integerField(sb, s, name, value, label, required); }
    public static void appendIntegerInput(StringBuilder sb, UserSession s, String name, String value, String label, String id, boolean required) { integerField(sb, s, name, value, label, id, required); }
    public static void appendIntegerInput(StringBuilder sb, UserSession s, String name, String value, String label, String id, int max, boolean required) { integerField(sb, s, name, value, label, id, max, required); }

    public static void appendNumberField(StringBuilder sb, UserSession s, String name, String value, String label) { decimalField(sb, s, name, value, label); }
    public static void appendNumberField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { decimalField(sb, s, name, value, label, required); }
    public static void appendNumberInput(StringBuilder sb, UserSession s, String name, String value, String label) { decimalField(sb, s, name, value, label); }
    public static void appendNumberInput(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { decimalField(sb, s, name, value, label, required); }
    public static void appendNumberInput(StringBuilder sb, UserSession s, String name, String value, String label, String id, boolean required) { decimalField(sb, s, name, value, label, id, required); }

    public static void appendTextArea(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }
    public static void appendTextAreaField(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }
    public static void appendTextarea(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }
    public static void writeTextareaField(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }

    // ---- popup pickers ----

    public static void appendImagePicker(StringBuilder sb, UserSession s, String menu, String name, String label, String... args) { popupPickerField(sb, s, menu, name, label, args); }
    public static void appendImagePicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, altData, required, desc, args); }
    public static void writeImagePicker(StringBuilder sb, UserSession s, String menu, String name, String label, String... args) { popupPickerField(sb, s, menu, name, label, args); }

    /**
     * A picker field, or a popup search box when the third value names the popup's script
     * (as in "Prod_PopJS.jsp"): then the values are id, contents id, action and title.
     */
    private static void pickerOrPopup(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String... args) {
        if (args != null && args.length % 2 == 1) {
            // called as (menu, name, label, attribute pairs...)
            String[] pairs = new String[args.length + 1];
            pairs[0] = label;
            System.arraycopy(args, 0, pairs, 1, args.length);
            popupPickerField(sb, s, menu, name, value, pairs);
        } else if (value != null && value.endsWith(".jsp")) {
            writePopupBoxContents(sb, s, menu, name, value, label, args);
        } else {
            popupPickerField(sb, s, menu, name, value, label, args);
        }
    }

    public static void appendPicker(StringBuilder sb, UserSession s, String menu, String name, String label) { popupPickerField(sb, s, menu, name, label); }
    public static void appendPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String[] args) { popupPickerField(sb, s, menu, name, label, args); }
    public static void appendPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String... args) { pickerOrPopup(sb, s, menu, name, value, label, args); }
    public static void appendPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String desc, String[] args) { popupPickerField(sb, s, menu, name, value, label, desc, args); }
    public static void appendPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, altData, required, desc, args); }
    public static void appendPickerField(StringBuilder sb, UserSession s, String menu, String name, String label, String[] args) { popupPickerField(sb, s, menu, name, label, args); }
    public static void appendPickerField(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String... args) { pickerOrPopup(sb, s, menu, name, value, label, args); }
    public static void appendPickerField(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, altData, required, desc, args); }
    public static void appendProductPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String[] args) { popupPickerField(sb, s, menu, name, label, args); }
    public static void appendSupplierPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String[] args) { popupPickerField(sb, s, menu, name, label, args); }
    public static void appendSupplierPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String desc, String[] args) { popupPickerField(sb, s, menu, name, value, label, desc, args); }
    public static void appendSupplierPicker(StringBuilder sb, UserSession s, String menu, String name, String value, boolean altData, boolean required, String desc, String... args) { popupPicker(sb, s, menu, name, value, altData, required, desc, args); }
    public static void writePartyPicker(StringBuilder sb, UserSession s, String menu, String name, String value, boolean altData, boolean required, String desc, String... args) { popupPicker(sb, s, menu, name, value, altData, required, desc, args); }
    public static void writePicker(StringBuilder sb, UserSession s, String menu, String name, String label) { popupPickerField(sb, s, menu, name, label); }
    public static void writePicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label) { popupPickerField(sb, s, menu, name, value, label, new String[0]); }

    // ---- product category / class pickers ----

    public static void appendCategoryField(StringBuilder sb, String menu, UserSession s) { productCategoryPicker(sb, menu, s); }
    public static void appendCategoryFilter(StringBuilder sb, String menu, UserSession s, boolean required, boolean newMenu) { productCategoryPicker(sb, menu, s, required, newMenu); }
    public static void appendProductPicker(StringBuilder sb, String menu, UserSession s) { productCategoryPicker(sb, menu, s); }
    public static void writeCategoryPickers(StringBuilder sb, String menu, UserSession s) { productCategoryPicker(sb, menu, s); }
    public static void appendClassField(StringBuilder sb, String menu, UserSession s) { productClassPicker(sb, menu, s); }
    public static void appendProductClassSelect(StringBuilder sb, String menu, UserSession s) { productClassPicker(sb, menu, s); }
    public static void appendProductOptions(StringBuilder sb, String menu, UserSession s) { productClassPicker(sb, menu, s); }
    public static void writeClassPickers(StringBuilder sb, String menu, UserSession s) { productClassPicker(sb, menu, s); }

    // ---- page sections ----

    public static void writeDocumentStart(StringBuilder sb, UserSession s) { writeHtmlStart(sb, s); }
    public static void writeHeadStart(StringBuilder sb, UserSession s) { writeHtmlStart(sb, s); }
    public static void writeMetaSection(StringBuilder sb, UserSession s) { writeMetaTags(sb, s); }
    public static void writeHeadEndSection(StringBuilder sb, UserSession s) { writeHeadEnd(sb, s); }
    /** the message box at the top of a login box (the two-factor page), as the login page writes it */
    public static void writeBodyHeader(StringBuilder sb, UserSession s) { ApplicationHelper.appendWarningAlert(sb, s); }
    public static void writeBodyFooter(StringBuilder sb, UserSession s) { writeFooterSections(sb, s); }
    public static void writeStyles(StringBuilder sb, UserSession s) { writeStyleCss(sb, s); }

    // the date widgets above are given the session as SessionContext
    public static String localizeCaption(SessionContext ctx, String input) { return localizeCaption((UserSession) ctx, input); }
    public static void appendDateTimeField(StringBuilder out, SessionContext ctx, String name, String value, String display, boolean required) { appendDateTimeField(out, (UserSession) ctx, name, value, display, required); }

    public static void writeHiddenInput(StringBuilder sb, UserSession s, String name, String value, String... args) { appendHiddenInput(sb, s, name, value, args); }
    public static void writeHiddenIdInput(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void writeHiddenPayFields(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
    public static void writeHiddenForm(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void writeHiddenFormFields(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }

    public static void writeLabeledField(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void writeLabeledField(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendTextInputWithId(sb, s, name, value, label, id); }
    public static void writeFormRow(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void writeInputField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void writeSearchField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void writeSearchField(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
    public static void writeOptionalField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void writeTimeRange(StringBuilder sb, UserSession s, String label, String startName, String startValue, String stopName, String stopValue, boolean required) {
        appendTimeRange(sb, s, label, startName, startValue, stopName, stopValue, required);
    }

    public static void appendDivClose(StringBuilder sb, UserSession s) { closeFormGroup(sb, s); }
    public static void appendClosingDiv(StringBuilder sb, UserSession s) { closeFormGroup(sb, s); }

    // filters taken from the request
    public static void appendFilters(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
    public static void appendFilterControls(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
    public static void appendSearchFields(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
    public static void appendHiddenFilters(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
    public static void appendRequestState(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
    public static void appendDateObjectField(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
    public static void writeFilterFields(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
    public static void writeRequestFields(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
    public static void writeExtraFilters(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }

    // date filters of search forms
    public static void appendFilters(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendStandardFilters(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendPeriodFilters(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendPeriodSelect(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendDateFilterOptions(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void writeFilterFields(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void writeSearchFilters(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void writeHiddenDateFields(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }

    public static void writePageEnd(StringBuilder sb, UserSession s) { appendPageEnd(sb, s); }
    public static void appendPageClose(StringBuilder sb, UserSession s) { writeFetchDataFooter(sb, s); }

    // script blocks that end a form
    public static void appendFilterScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendFormScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendGlobalScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendInitScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendPopupScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendTabScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendRefreshScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendPostScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeFormScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeInlineScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeDataTableScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writeBulkEditScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writePasswordScripts(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }

    public static void writePicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String desc, String[] args) { popupPickerField(sb, s, menu, name, value, label, desc, args); }
    public static void writeSelectField(StringBuilder sb, UserSession s, String menu, String name, String value, String label) { writePicker(sb, s, menu, name, value, label); }
    public static void appendTextField(StringBuilder sb, UserSession s, boolean required, String label, int maxLength, String... args) { appendTextInputWithFlagMaxLength(sb, s, required, label, maxLength, args); }
    public static void appendPickerField(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required, String[] args) { popupPickerField(sb, s, menu, name, value, label, true, required, "", args); }
    public static void writeFilterField(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
    public static void writeTextInput(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void writeFormField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void appendFormField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void writeSearchInput(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void writeSubmitButton(StringBuilder sb, UserSession s, String id, String caption) { closeForm(sb, s, id, caption); }
    public static void writeSubmitButtons(StringBuilder sb, UserSession s, String id, String cancelCaption, String submitCaption) { writeSubmitButtonsOnly(sb, s, id, cancelCaption, submitCaption); }
    public static void appendScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void writePageFooter(StringBuilder sb, UserSession s) { writeFetchDataFooter(sb, s); }
    public static void appendSectionHeader(StringBuilder sb, UserSession s, String label, boolean required) { openFormGroup(sb, s, label, required); }
    public static void appendReportHeader(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void writeLocationFilter(StringBuilder sb, UserSession s, String sel, String cap, String script) { appendLocationSelectWithHandler(sb, s, sel, cap, script); }

    // ---- further names of the form writers ----

    // label and markup in a form row
    public static void appendFormRow(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendSelectField(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendSelectFilter(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendSelectRow(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendLabeledOptions(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendLabeled(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendLabeledContent(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendInputGroup(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendStatusSelect(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendDurationSelect(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendSelectBlock(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendSelectHtml(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendScaleSelect(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendRadioSection(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendHtmlField(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendField(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
    public static void appendFieldset(StringBuilder sb, UserSession s, String label, boolean required, String html) { formGroup(sb, s, label, required, html); }

    // opening and closing a form row
    public static void appendFieldLabel(StringBuilder sb, UserSession s, String label) { openFormGroup(sb, s, label); }
    public static void appendFormGroupStart(StringBuilder sb, UserSession s, String label) { openFormGroup(sb, s, label); }
    public static void appendLabelHeader(StringBuilder sb, UserSession s, String label) { openFormGroup(sb, s, label); }
    public static void appendSectionLabel(StringBuilder sb, UserSession s, String label) { openFormGroup(sb, s, label); }
    public static void appendFieldsetHeader(StringBuilder sb, UserSession s, String label, boolean required) { openFormGroup(sb, s, label, required); }
    public static void appendFilterEnd(StringBuilder sb, UserSession s) { closeFormGroup(sb, s); }
    public static void appendSelectEnd(StringBuilder sb, UserSession s) { closeFormGroup(sb, s); }

    /** A label standing alone above the control that follows it. */
    public static void appendSectionTitle(StringBuilder sb, UserSession s, String label) {
        append(sb, "<label class=\"control-label\" >" + label + ":</label>");
    }

    public static void appendDivider(StringBuilder sb, UserSession s) { append(sb, "<hr class=\"clear\" />"); }
    public static void appendSeparator(StringBuilder sb, UserSession s) { appendDivider(sb, s); }
    public static void appendSpacer(StringBuilder sb, UserSession s) { append(sb, "<div class=\"clearfix\"></div>"); }

    // markup handed over whole
    public static void appendTable(StringBuilder sb, String html) { append(sb, html); }
    public static void appendChartData(StringBuilder sb, String html) { append(sb, html); }
    public static void appendCallout(StringBuilder sb, String html) { append(sb, html); }
    public static void appendTable(StringBuilder sb, String html, boolean a, boolean b, boolean c, int d) { append(sb, html); }
    public static void appendTableWithOptions(StringBuilder sb, String html, boolean a, boolean b, boolean c, int d) { append(sb, html); }

    /** The element that receives the reply of a data-entry form posted for id. */
    public static void appendResponseTarget(StringBuilder sb, String id, UserSession s) {
        append(sb, "<div id=\"" + id + "responsetarget\" class=\"responsetarget\" > </div> \n");
    }

    // the reply of a posted form: session messages plus the given output
    public static void appendResult(StringBuilder sb, UserSession s, String reply) { ApplicationHelper.appendReply(sb, s, reply); }
    public static void appendMessages(StringBuilder sb, UserSession s, String reply) { ApplicationHelper.appendReply(sb, s, reply); }
    public static void appendResultStatus(StringBuilder sb, UserSession s, String reply) { ApplicationHelper.appendReply(sb, s, reply); }
    public static void appendSaveResult(StringBuilder sb, UserSession s, String reply) { ApplicationHelper.appendReply(sb, s, reply); }
    public static void appendStatusMessage(StringBuilder sb, UserSession s, String reply) { ApplicationHelper.appendReply(sb, s, reply); }
    public static void appendPostProcessOutput(StringBuilder sb, UserSession s, String reply) { ApplicationHelper.appendReply(sb, s, reply); }
    public static void appendXmlResponse(StringBuilder sb, UserSession s, String reply) { ApplicationHelper.appendReply(sb, s, reply); }

    // hidden inputs of a form written by the page itself
    public static void appendNavigation(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }

    // forms opened for id (rpMode among the parameters: data-entry form, else search box)
    public static void appendHiddenParams(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendScriptParams(StringBuilder sb, UserSession s, String id, String... params) { openForm(sb, s, id, params); }
    public static void appendFormBody(StringBuilder sb, UserSession s, String id) { openForm(sb, s, id); }
    public static void appendFilterForm(StringBuilder sb, UserSession s, String id) { openForm(sb, s, id); }
    public static void appendScriptSection(StringBuilder sb, UserSession s, String id) { openForm(sb, s, id); }
    public static void appendDateHeader(StringBuilder sb, UserSession s, String id) { openForm(sb, s, id); }
    public static void appendSectionStart(StringBuilder sb, UserSession s, String id) { openForm(sb, s, id, "rpMode", "4"); }

    // forms closed for id
    public static void appendRpModeHidden(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendFormFields(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendDateParameter(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendDateParameterScript(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendDataTable(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendRowEnd(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendBottom(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendStatusLine(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendTitle(StringBuilder sb, UserSession s, String id, String caption) { closeForm(sb, s, id, localizeCaption(s, caption)); }
    public static void appendFormButtons(StringBuilder sb, UserSession s, String id, String cancelCaption, String submitCaption) { writeSubmitButtonsOnly(sb, s, id, cancelCaption, submitCaption); }

    // search forms: location and dates
    public static void appendReportToolbar(StringBuilder sb, UserSession s) { appendDefaultLocationSelect(sb, s); }
    public static void appendReportFooter(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendClearFields(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
    public static void appendEmptyField(StringBuilder sb, UserSession s) { appendEmptyDateTimeField(sb, s); }

    // text inputs: name, value, label
    public static void appendFilterField(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
    public static void appendScheduleField(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
    public static void appendPopupField(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
    public static void appendFilterField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void appendHandleField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void appendOptionalTextField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void appendPlainField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void appendTextRow(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value == null ? "" : value, label); }
    public static void appendSubjectField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void appendNamedTextField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void appendTextInputRow(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void appendNameField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void appendIdInput(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void appendCommissionField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
    public static void appendRequiredTextField(StringBuilder sb, UserSession s, String name, String value, String label) { appendRequiredTextInput(sb, s, name, value, label); }
    public static void appendReadOnlyField(StringBuilder sb, UserSession s, String name, String value, String label) { appendReadonlyTextInput(sb, s, name, value, label); }
    public static void appendField(StringBuilder sb, UserSession s, String name, String value, String label) { appendReadonlyTextInput(sb, s, name, value, label); }
    public static void appendField(StringBuilder sb, UserSession s, String name, String value, String[] args) { appendReadonlyTextInput(sb, s, name, value, name); }
    public static void appendDomainInput(StringBuilder sb, UserSession s, String name, String value, String label) { domainField(sb, s, name, value, label, false); }
    public static void appendPagerInput(StringBuilder sb, UserSession s, String name, String value, String label) { integerField(sb, s, name, value, label); }

    // text inputs with a maximum length
    public static void appendLimitedTextField(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
    public static void appendSectionTitleInput(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
    public static void appendInputMaxLength(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
    public static void appendOptionalTextInputMaxLength(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
    public static void appendTextFieldWithLength(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
    public static void appendBranchInput(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
    public static void appendTextInputWithMax(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
    public static void appendNameField(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
    public static void appendTextFieldMax(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
    public static void appendTextFieldWithLimit(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
    public static void appendRequiredInputField(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendRequiredTextInputMaxLength(sb, s, name, value, label, maxLength); }
    public static void appendRequiredTextField(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendRequiredTextInputMaxLength(sb, s, name, value, label, maxLength); }

    // text inputs with an id
    public static void appendInputFieldWithId(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendTextInputWithId(sb, s, name, value, label, id); }
    public static void appendTextInputWithLength(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendTextInputWithPlaceholderMaxLength(sb, s, name, value, label, id, maxLength); }
    public static void appendOptionalTextInputWithIdMaxLength(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendTextInputWithPlaceholderMaxLength(sb, s, name, value, label, id, maxLength); }
    public static void appendOptionalTextFieldWithId(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendTextInputWithPlaceholderMaxLength(sb, s, name, value, label, id, maxLength); }
    public static void appendTextFieldWithMax(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendTextInputWithPlaceholderMaxLength(sb, s, name, value, label, id, maxLength); }
    public static void appendRequiredTextInputWithLength(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendRequiredTextInputWithIdMaxLength(sb, s, name, value, label, id, maxLength); }
    public static void appendRequiredTextField(StringBuilder sb, UserSession s, String name, String value, String placeholder, String label, String id) { appendRequiredTextInputWithPlaceholder(sb, s, name, value, placeholder, label, id); }
    public static void appendTokenInput(StringBuilder sb, UserSession s, String name, String value, String label, String id, boolean required) {
        appendTextInputWithFlag(sb, s, required, label, "name", name, "value", value, "id", id);
    }

    // read-only record ids shown in edit forms
    public static void appendFieldWithLabel(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendReadonlyTextInputWithId(sb, s, name, value, label, id); }
    public static void appendLabeledInput(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendReadonlyTextInputWithId(sb, s, name, value, label, id); }
    public static void appendInputRow(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendReadonlyTextInputWithId(sb, s, name, value, label, id); }
    public static void appendFieldWithId(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendReadonlyTextInputWithId(sb, s, name, value, label, id); }
    public static void appendHiddenIdField(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendReadonlyTextInputWithId(sb, s, name, value, label, id); }
    public static void appendLookupField(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendReadonlyTextInputWithId(sb, s, name, value, label, id); }

    // inputs given as a required flag, a label and attribute pairs
    public static void appendFlaggedInput(StringBuilder sb, UserSession s, boolean required, String label, String... args) { appendTextInputWithFlag(sb, s, required, label, args); }
    public static void appendPercentInput(StringBuilder sb, UserSession s, boolean required, String label, String... args) { appendTextInputWithFlag(sb, s, required, label, args); }
    public static void appendPasswordField(StringBuilder sb, UserSession s, boolean required, String label, String... args) { appendTextInputWithFlag(sb, s, required, label, args); }
    public static void appendTextFieldFlag(StringBuilder sb, UserSession s, boolean required, String label, int maxLength, String... args) { appendTextInputWithFlagMaxLength(sb, s, required, label, maxLength, args); }
    public static void appendMeasureInput(StringBuilder sb, UserSession s, boolean required, String label, int maxLength, String... args) { appendTextInputWithFlagMaxLength(sb, s, required, label, maxLength, args); }

    // month and week inputs
    public static void appendMonthField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) {
        appendTextInputWithFlag(sb, s, required, label, "type", "month", "name", name, "value", value);
    }
    public static void appendWeekField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) {
        appendTextInputWithFlag(sb, s, required, label, "type", "week", "name", name, "value", value);
    }

    // numbers
    public static void appendDecimalInput(StringBuilder sb, UserSession s, String name, String value, String label) { decimalField(sb, s, name, value, label); }
    public static void appendDecimalField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { decimalField(sb, s, name, value, label, required); }
    public static void appendQtyInput(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { decimalField(sb, s, name, value, label, required); }
    public static void appendNumberRow(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { decimalField(sb, s, name, value, label, required); }
    public static void appendReorderInput(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { decimalField(sb, s, name, value, label, required); }
    public static void appendCostField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { decimalField(sb, s, name, value, label, required); }
    public static void appendQuantityInput(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { decimalField(sb, s, name, value, label, required); }
    public static void appendQuantityField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { decimalField(sb, s, name, value, label, required); }
    public static void appendLabeledNumber(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { decimalField(sb, s, name, value, label, required); }
    public static void appendQuantityInput(StringBuilder sb, UserSession s, String name, String value, String label, String id, boolean required) { decimalField(sb, s, name, value, label, id, required); }
    public static void appendIntegerInputField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { integerField(sb, s, name, value, label, required); }

    // mobile numbers and e-mail addresses
    public static void appendMobileField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { mobileField(sb, s, name, value, label, required); }
    public static void appendMobileInput(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { mobileField(sb, s, name, value, label, required); }
    public static void appendMobileField(StringBuilder sb, UserSession s, String name, String value, String label, String id, boolean required) { mobileField(sb, s, name, value, label, id, required); }
    public static void appendEmailField(StringBuilder sb, UserSession s, String name, String value, String label) { emailField(sb, s, name, value, label); }
    public static void appendEmailField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { emailField(sb, s, name, value, label, required); }
    public static void appendEmailField(StringBuilder sb, UserSession s, String name, String value, String label, String id, boolean required) { emailField(sb, s, name, value, label, id, required); }

    // text areas: name, value, label, css class, required, attribute pairs
    public static void appendTextareaField(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }
    public static void appendBodyField(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }
    public static void appendRemarksInput(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }
    public static void appendCommentField(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }
    public static void appendEditorField(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }

    // amounts with a currency (or unit) in front: name, value, currency, label, required, scope, attribute pairs
    public static void appendAmountField(StringBuilder sb, UserSession s, String name, String value, String currency, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, currency, label, required, scope, args); }
    public static void appendAmountField(StringBuilder sb, UserSession s, String name, String value, int currencyId, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, s.getCurrencySymbol(currencyId), label, required, scope, args); }
    public static void appendAmountField(StringBuilder sb, UserSession s, String name, double value, String currency, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, currency, label, required, scope, args); }
    public static void appendAmountInput(StringBuilder sb, UserSession s, String name, String value, String currency, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, currency, label, required, scope, args); }
    public static void appendAmountInput(StringBuilder sb, UserSession s, String name, String value, int currencyId, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, s.getCurrencySymbol(currencyId), label, required, scope, args); }
    public static void appendAmountInput(StringBuilder sb, UserSession s, String name, double value, String currency, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, currency, label, required, scope, args); }
    /** The rate argument is not shown; the session's currency is written in front of the amount. */
    public static void appendAmountInput(StringBuilder sb, UserSession s, String name, double value, double rate, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, s.getCurrencySymbol(), label, required, scope, args); }
    public static void appendCurrencyInput(StringBuilder sb, UserSession s, String name, String value, String currency, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, currency, label, required, scope, args); }
    public static void appendPriceInput(StringBuilder sb, UserSession s, String name, String value, String currency, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, currency, label, required, scope, args); }
    public static void appendPriceRow(StringBuilder sb, UserSession s, String name, String value, String currency, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, currency, label, required, scope, args); }
    public static void appendPriceField(StringBuilder sb, UserSession s, String name, String value, String currency, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, currency, label, required, scope, args); }
    public static void appendPriceField(StringBuilder sb, UserSession s, String name, String value, int currencyId, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, s.getCurrencySymbol(currencyId), label, required, scope, args); }
    public static void appendNumericInput(StringBuilder sb, UserSession s, String name, String value, String unit, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, unit, label, required, scope, args); }
    public static void appendDatalistInput(StringBuilder sb, UserSession s, String name, String value, String currency, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, currency, label, required, scope, args); }
    public static void appendMoneyField(StringBuilder sb, UserSession s, String name, double value, String currency, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, currency, label, required, scope, args); }
    public static void appendCurrencyAmountField(StringBuilder sb, UserSession s, String name, double value, String currency, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, currency, label, required, scope, args); }
    public static void appendNumberGroup(StringBuilder sb, UserSession s, String name, double value, String currency, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, currency, label, required, scope, args); }
    public static void appendSalaryField(StringBuilder sb, UserSession s, String name, double value, String currency, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, currency, label, required, scope, args); }

    // amount inputs without a label: name, value, currency, required, scope, attribute pairs
    public static void appendAmountField(StringBuilder sb, UserSession s, String name, String value, String currency, boolean required, String scope, String... args) { currencyInput(sb, s, name, value, currency, required, scope, args); }
    public static void appendCurrencyInput(StringBuilder sb, UserSession s, String name, String value, String currency, boolean required, String scope, String... args) { currencyInput(sb, s, name, value, currency, required, scope, args); }
    public static void appendTotalRow(StringBuilder sb, UserSession s, String name, String value, String currency, boolean required, String scope, String... args) { currencyInput(sb, s, name, value, currency, required, scope, args); }
    public static void appendTotalInput(StringBuilder sb, UserSession s, String name, String value, String currency, boolean required, String scope, String... args) { currencyInput(sb, s, name, value, currency, required, scope, args); }

    // ip addresses and devices: a free input with the last used values to choose from
    public static void appendIpInput(StringBuilder sb, UserSession s, String name, String value, String options, String separator, boolean required, String... args) { combo(sb, s, name, value, options, separator, required, args); }
    public static void appendDeviceInput(StringBuilder sb, UserSession s, String name, String value, boolean required, String options, String... args) { combo(sb, s, name, value, options, ",", required, args); }

    // dates: name, value, time factor, label
    public static void appendDatePicker(StringBuilder sb, UserSession s, String name, String label) { appendDateField(sb, s, name, label); }
    public static void appendDatePicker(StringBuilder sb, UserSession s, String name, String value, String timeFactor, String label, boolean required) { addDatePickerFull(sb, s, name, value, timeFactor, label, required); }
    public static void appendDueDateField(StringBuilder sb, UserSession s, String name, String value, String timeFactor, String label) { addDatePickerFull(sb, s, name, value, timeFactor, label, false); }
    public static void appendDateRow(StringBuilder sb, UserSession s, String name, String value, String timeFactor, String label) { addDatePickerFull(sb, s, name, value, timeFactor, label, false); }

    // checkboxes: name, value when checked, value when not, checked, label, script
    public static void appendToggleField(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }
    public static void appendCheckboxWithOptions(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }

    // image upload
    public static void appendImageField(StringBuilder sb, UserSession s, String name, String value, String label, String script, String... args) { appendImageUpload(sb, s, name, value, label, script, args); }

    // popup pickers: menu, name, [value,] label, attribute pairs
    public static void appendSearchPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String... args) { popupPickerField(sb, s, menu, name, label, args); }
    public static void appendStaffPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String... args) { popupPickerField(sb, s, menu, name, label, args); }
    public static void appendUserPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String... args) { popupPickerField(sb, s, menu, name, label, args); }
    public static void appendBankAccountPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String... args) { popupPickerField(sb, s, menu, name, label, args); }
    public static void appendEmptyPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String... args) { popupPickerField(sb, s, menu, name, label, args); }
    public static void appendPopupPickerField(StringBuilder sb, UserSession s, String menu, String name, String label, String... args) { popupPickerField(sb, s, menu, name, label, args); }
    public static void appendAccountPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String... args) { popupPickerField(sb, s, menu, name, label, args); }
    public static void appendPickerInput(StringBuilder sb, UserSession s, String menu, String name, String label, String... args) { popupPickerField(sb, s, menu, name, label, args); }
    public static void appendSearchPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String... args) { popupPickerField(sb, s, menu, name, value, label, args); }
    public static void appendStaffPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String... args) { popupPickerField(sb, s, menu, name, value, label, args); }
    public static void appendUserPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label) { popupPickerField(sb, s, menu, name, value, label, new String[0]); }
    public static void appendUserPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String... args) { popupPickerField(sb, s, menu, name, value, label, args); }
    public static void appendAccountPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String... args) { popupPickerField(sb, s, menu, name, value, label, args); }
    public static void appendPickerInput(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String... args) { popupPickerField(sb, s, menu, name, value, label, args); }
    public static void appendRawMaterialPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String... args) { popupPickerField(sb, s, menu, name, value, label, args); }
    public static void appendPopupPickerWithValue(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String... args) { popupPickerField(sb, s, menu, name, value, label, args); }
    public static void appendUserPickerWithValue(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String... args) { popupPickerField(sb, s, menu, name, value, label, args); }
    // with the description shown under the picker
    public static void appendUserPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String desc) { popupPickerField(sb, s, menu, name, value, label, desc, new String[0]); }
    public static void appendUserPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, desc, args); }
    public static void appendSelectedUserPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, desc, args); }
    public static void appendStaffPickerWithName(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String desc) { popupPickerField(sb, s, menu, name, value, label, desc, new String[0]); }
    // menu, name, value, label, alt data, required, description, attribute pairs
    public static void appendEntityPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, altData, required, desc, args); }
    public static void appendPopupPickerGroup(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, altData, required, desc, args); }
    public static void appendStaffPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, altData, required, desc, args); }
    public static void appendAccountPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, altData, required, desc, args); }
    public static void appendServicePicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, altData, required, desc, args); }
    public static void appendPickerFull(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, altData, required, desc, args); }

    // pickers that take several items: menu, name, values, label, required, attribute pairs
    public static void appendPickerInput(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required, String... args) { appendPopupPicker(sb, s, menu, name, value, label, required, args); }
    public static void appendUserPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required, String... args) { appendPopupPicker(sb, s, menu, name, value, label, required, args); }
    public static void appendServicePicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required, String... args) { appendPopupPicker(sb, s, menu, name, value, label, required, args); }
    public static void appendMultiPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required, String... args) { appendPopupPicker(sb, s, menu, name, value, label, required, args); }
    public static void appendBulkPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required, String... args) { appendPopupPicker(sb, s, menu, name, value, label, required, args); }
    public static void appendWarehousePicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required, String... args) { appendPopupPicker(sb, s, menu, name, value, label, required, args); }

    // product attributes (category and class) in search forms
    public static void appendAttributeFilter(StringBuilder sb, String id, UserSession s) { productCategoryPicker(sb, id, s); }
    public static void appendAttributeFields(StringBuilder sb, String id, UserSession s) { productCategoryPicker(sb, id, s); }
    public static void appendAttributePicker(StringBuilder sb, String id, UserSession s) { productCategoryPicker(sb, id, s); }
    public static void appendCustomFieldFilters(StringBuilder sb, String id, UserSession s) { productCategoryPicker(sb, id, s); }
    public static void appendAttributeOptions(StringBuilder sb, String id, UserSession s) { productClassPicker(sb, id, s); }
    public static void appendAttributeScripts(StringBuilder sb, String id, UserSession s) { productClassPicker(sb, id, s); }
    public static void appendAttributeInput(StringBuilder sb, String id, UserSession s) { productClassPicker(sb, id, s); }
    public static void appendAttributeValues(StringBuilder sb, String id, UserSession s) { productClassPicker(sb, id, s); }
    public static void appendCustomFieldInputs(StringBuilder sb, String id, UserSession s) { productClassPicker(sb, id, s); }
    /** Both attribute pickers: category, then class. */
    public static void appendAttributeSearch(StringBuilder sb, String id, UserSession s) {
        productCategoryPicker(sb, id, s);
        productClassPicker(sb, id, s);
    }
    public static void appendScriptBlock(StringBuilder sb, String id, UserSession s) { appendAttributeSearch(sb, id, s); }

    // level, department, currency selects
    public static void appendLevelField(StringBuilder sb, UserSession s, String sel, String script) { appendLevelSelect(sb, s, sel, script); }
    public static void appendGradeField(StringBuilder sb, UserSession s, String sel, String script) { appendLevelSelect(sb, s, sel, script); }
    public static void appendDeptField(StringBuilder sb, UserSession s, String sel, String script) { appendDeptSelect(sb, s, sel, script); }
    public static void appendDeptSelectWithValue(StringBuilder sb, UserSession s, String sel, String script) { appendDeptSelect(sb, s, sel, script); }
    public static void appendCurrencyValue(StringBuilder sb, UserSession s, String sel) { appendCurrencyField(sb, s, sel); }
    public static void appendCurrencySelectField(StringBuilder sb, UserSession s, String name, String sel, boolean required, String display, String script, String domid) { appendCurrencySelect(sb, s, name, sel, required, display, script, domid); }

    /**
     * The transaction currency of the form id, posted as "Currency": a select (id + "CurrencyID") that
     * also sets the symbol shown in front of the form's amounts, or a hidden input when only one
     * currency is used.
     */
    public static void appendCurrencyRow(StringBuilder sb, UserSession s, String id) {
        if (s.isMultiCurrency()) {
            appendCurrencySelect(sb, s, "Currency", String.valueOf(s.currencyId()), true, localizeCaption(s, "Currency"),
                    "$('." + id + "tcurrency').text(getcomboattr(this,'valuesymbol'))", id + "CurrencyID");
        } else {
            appendSingleCurrency(sb, s, id);
        }
    }
    public static void appendCurrencyHidden(StringBuilder sb, UserSession s, String id) { appendCurrencyRow(sb, s, id); }

    /** The only currency of the session as the hidden "Currency" input of the form id. */
    public static void appendSingleCurrency(StringBuilder sb, UserSession s, String id) {
        appendHiddenInput(sb, s, "Currency", String.valueOf(s.currencyId()), "id", id + "CurrencyID");
    }

    // expense category / sub-category: id prefix, label prefix, category, sub-category
    public static void appendFundPicker(StringBuilder sb, UserSession s, DbConnection db, String prefix, String label, String catId, String subCatId) { appendSelectWithOptions(sb, s, db, prefix, label, catId, subCatId); }
    public static void appendCategorySelect(StringBuilder sb, UserSession s, DbConnection db, String prefix, String label, String catId, String subCatId) { appendSelectWithOptions(sb, s, db, prefix, label, catId, subCatId); }
    public static void appendRangeFields(StringBuilder sb, UserSession s, DbConnection db, String prefix, String label, String catId, String subCatId) { appendSelectWithOptions(sb, s, db, prefix, label, catId, subCatId); }
    public static void appendLedgerField(StringBuilder sb, UserSession s, DbConnection db, String prefix, String label, String catId, String subCatId) { appendSelectWithOptions(sb, s, db, prefix, label, catId, subCatId); }
    public static void appendAccountPicker(StringBuilder sb, UserSession s, DbConnection db, String prefix, String label, String catId, String subCatId) { appendSelectWithOptions(sb, s, db, prefix, label, catId, subCatId); }
    public static void appendExpenseSelect(StringBuilder sb, UserSession s, DbConnection db, String prefix, String label) { appendSelectWithOptions(sb, s, db, prefix, label, "-1", "-1"); }
    public static void appendBankSelection(StringBuilder sb, UserSession s, DbConnection db, String prefix) { appendExpenseSelect(sb, s, db, prefix, localizeCaption(s, "Expense")); }
    public static void appendSelectWithOptionsInline(StringBuilder sb, UserSession s, DbConnection db, String prefix, String label, int catId, int subCatId, boolean select2) { combinedExpenseCategorySelect(sb, s, db, prefix, label, catId, subCatId, select2); }
    public static void appendCompactSelect(StringBuilder sb, UserSession s, DbConnection db, String prefix, String label, String catId, String subCatId, boolean select2) { expenseCategorySelects(sb, s, db, prefix, label, catId, subCatId, select2); }

    // prepaid expense: beneficiary and purpose
    public static void appendHeaderFields(StringBuilder sb, UserSession s, String id) {
        appendTextInputWithId(sb, s, "Beneficiary", "", localizeCaption(s, "Beneficiary"), id + "Beneficiary");
    }
    public static void appendFooterFields(StringBuilder sb, UserSession s, String id) {
        appendTextareaInput(sb, s, "Purpose", "", localizeCaption(s, "Purpose"), null, true, "maxlength", "500", "rows", "3", "id", id + "Purpose");
    }

    /**
     * The text of a file under the application's root, for a style or script block that the caller
     * opens and closes. With mustExist a missing file is reported in a comment.
     */
    public static void appendCssFile(StringBuilder sb, String path, boolean mustExist, String rootPath) {
        java.io.File f = new java.io.File(rootPath == null ? "" : rootPath, path);
        if (f.isFile()) {
            appendFileContents(sb, f.getPath());
        } else if (mustExist) {
            append(sb, "/* " + path + " not found */");
        }
    }
    public static void appendStylesheet(StringBuilder sb, String path, boolean mustExist, String rootPath) { appendCssFile(sb, path, mustExist, rootPath); }
    public static void appendScriptInclude(StringBuilder sb, String path, boolean mustExist, String rootPath) { appendCssFile(sb, path, mustExist, rootPath); }
    public static void appendScriptFile(StringBuilder sb, String path, boolean mustExist, String rootPath) { appendCssFile(sb, path, mustExist, rootPath); }
    public static void appendFile(StringBuilder sb, String path, boolean mustExist, String rootPath) { appendCssFile(sb, path, mustExist, rootPath); }

    /** A form row that prints what it is given: text or markup already fit to print. */
    public static void appendTextRow(StringBuilder sb, UserSession s, String label, String text) { formGroup(sb, s, label, text); }

    // a select of the given options: name, selected, label, required, option values, option captions
    public static void appendDatePicker(StringBuilder sb, UserSession s, String name, String sel, String label, boolean required, String options, String captions, String... args) { selectField(sb, s, name, sel, label, required, options, captions, args); }

    // location select: name, selected, label, required, script
    public static void appendSelectField(StringBuilder sb, UserSession s, String name, String sel, String label, boolean required, String script) { appendNamedLocationSelect(sb, s, name, sel, label, required, script); }

    public static void appendTextField(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendTextInputWithPlaceholderMaxLength(sb, s, name, value, label, id, maxLength); }
    public static void appendTextInputMaxLength(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendTextInputWithPlaceholderMaxLength(sb, s, name, value, label, id, maxLength); }
    public static void writePicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String[] args) { popupPickerField(sb, s, menu, name, value, label, args); }
    public static void writePicker(StringBuilder sb, UserSession s, String menu, String name, String label, String[] args) { popupPickerField(sb, s, menu, name, label, args); }
    public static void appendFooter(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
    public static void appendDateTimeInput(StringBuilder sb, UserSession s, String name, String value, String id, String label) { appendDateTimeField(sb, s, name, value, label, false); }
    public static void writeOptionalField(StringBuilder sb, UserSession s, DbConnection db, String id) { appendFundSelect(sb, s, db, id); }
    public static void currencyField(StringBuilder sb, UserSession s, String sel) { appendCurrencyField(sb, s, sel); }
    public static void appendTimeRange(StringBuilder sb, UserSession s, String display, String vstart, String vend) { appendLabeledTimeRange(sb, s, display, vstart, vend); }
    public static void appendCurrencySelect(StringBuilder sb, UserSession s, String scope, int sel, boolean required) { appendCurrencySelect(sb, s, "", sel < 0 ? "" : String.valueOf(sel), required, localizeCaption(s, "Currency"), (String) null, (String) null); }
    public static void writeFormField(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }
}
