/*
 * Serves an HTML page whose embedded script builds printable barcode or QR label sheets in the
 * browser. The server writes only fixed markup, scripts and styles, plus the user's company name,
 * which is escaped for HTML and then for JavaScript so it can sit inside a quoted script string.
 * The page body is an empty container. The script's generateLabels takes a label configuration and
 * fills that container, and printFrame prints the window.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Prod_BarcodeFrame", urlPatterns = {"/Prod_BarcodeFrame.jsp"})
public class BarcodeFrameServlet extends ApplicationServlet {

    
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {
        ApplicationHelper.setHtmlHeaders(response);

        StringBuilder sb = new StringBuilder();

        ApplicationHelper.appendHtml(sb,"<!DOCTYPE html><html>\n"
                + "<head>"  );
                
        // The inline functions written next use $ for the container and the label images, so
        // jQuery must be available before generateLabels runs.
        ApplicationHelper.writeJquery(sb, user);
                
        // generateLabels treats pc.layout as labels per sheet. For example, layout 10 opens a
        // 'barcode' wrapper at counts 0, 10 and 20, and closes one after every tenth label. A
        // quantity of 12 therefore fills one sheet and starts a second. Layout 50 holds one label
        // per wrapper and adds a page break after each. Any other layout leaves divclass empty.
        // For ctype 1, one CODE128 image is rendered per item and reused for all of its copies.
        // For ctype 2, QR codes are drawn after 200 ms. After 500 ms their canvases are removed
        // and the image styles reset.
        ApplicationHelper.appendHtml(sb,"<script type=\"text/javascript\">"
                + "function printFrame()\n"
                + "{\n"
                + "    window.focus();\n"
                + "    window.print();\n"
                + " return false;"
                + "}\n"
                + "function generateLabels(pc){"
                + "$('#container').empty();"
                + "if(pc.layout==0) return;"
                + "var divclass='';"
                + "var itemclass='item items_'+pc.layout;"
                + "var items_per_page=pc.layout;"
                + "var addpagebreak=false;"
                + "switch(pc.layout){"
                + "case 30:case 20:case 14:case 10: divclass='barcode'; break;"
                + "case 56:case 40:case 24:case 18:case 12: divclass='barcodea4';break;"
                + "case 50: divclass='items_50';itemclass='div50';items_per_page=1;addpagebreak=true;break;"
                + "}"
                + "var datahtml=''; var count=0;"
                + "pc.items.forEach(function(obj){ "
                + "var img_dataurl='';"
                + "if(pc.ctype==1) img_dataurl='<img src=\"'+JsBarcodeBase64(obj.code,pc.showcode)+'\" alt=\"\" >';"
                + "for(j=0;j<obj.qty;j++){"
                + "if(count % items_per_page==0) datahtml+='<div class=\"'+divclass+'\" style=\"'+pc.extra_paper_style+'\">';   "

                + "datahtml+='<div class=\"'+itemclass+'\" style=\"'+pc.extra_da_style+'\">'"
                + "+(pc.showcoyname==1?'<span class=\"coyname\" style=\"'+pc.extra_fontsize+'\" >" + ApplicationHelper.escapeJs(ApplicationHelper.escapeHtml(user.getCompanyName())) + "</span>':'')"
                + "+(pc.showname==1?'<span class=\"item_name\"  style=\"'+pc.extra_fontsize+'\" >'+obj.name+'</span>':'')"
                + "+(pc.showprice==1?'<span class=\"item_price\"  style=\"'+pc.extra_fontsize+'\" > '+obj.price+' </span>':'')"
                + "+'<span class=\"item_image\" bcode=\"'+obj.code+'\" >'+img_dataurl+'</span>'"
                + "+(pc.showcode==1?'<span class=\"item_price\"  style=\"'+pc.extra_fontsize+'\" >'+obj.code+'</span>':'')"
                + "+'</div>';"
                + "count++;"
                + "if(count % items_per_page==0) datahtml+='</div>';"
                + "if(count % items_per_page==0 && addpagebreak) datahtml+='<div class=\"page_break\"></div>';"
                + "}"
                + "});"
                + "$('#container').append(datahtml);"

                + "if(pc.ctype==2) setTimeout( function () {  QRCodeBase64(pc.showcode);}, 200 );"
                + "if(pc.ctype==2) setTimeout( function () { "
                + "$('.item_image > canvas').remove();"
                + "$('.item_image > img').removeAttr('style')"
                + ".css({'margin-top': '2px'});"
                + " }, 500 );"

                + "}"
	

                + "function JsBarcodeBase64(text,showcode){\n"
                + "  var canvas = document.createElement(\"canvas\");\n"
                + "  JsBarcode(canvas, text, "
                + "{"
                + " format: \"CODE128\",\n"
                + "  width:1,\n"
                + "  height:40,\n"
                + "  displayValue: false\n"
                + "}"
                + ");\n"
                + "  return canvas.toDataURL(\"image/png\");\n"
                + "}"
                //qr code
                + "function QRCodeBase64(showcode){\n"
                + "$('.item_image').each(function(){"
                + "var obj=this;"
                + "var qrcoder = new QRCode(obj, {\n"
                + "width: 80,\n"
                + "height: 80\n"
                + "});\n"
                + "\tqrcoder.makeCode($(obj).attr('bcode'));\n"

                + "});"
                + "}"

                + "</script>"
                + "<script src='res/js/qrcode.min.js'></script>"
                + "<script src='res/js/JsBarcode.code128.min.js'></script>"
                
                + "<style  type=\"text/css\" >"
                + "body{"
                + "background-color: #fff;"
                + "font-family: 'Lato', sans-serif !important;\n"
                + "color: black;\n"
                + "}"
                + "");
        
                // This runs between the opening and closing style tags, so whatever it appends
                // ends up inside that style element.
                ApplicationHelper.appendStylesheet(sb, "res/css/barcode_label.css", true, user.context);
        
                // The container starts empty, and only generateLabels adds labels to it.
                ApplicationHelper.appendHtml(sb,"</style>"
                + "</head>"
                + "<body>"
                + "<div  id=\"container\"></div>"
                + "</body></html>");
                
                ApplicationHelper.writeOutput(response.getWriter(), sb);
    }

        @Override
        public String getServletInfo () {
        return "Prod_BarcodeFrame form";
    }


}
