/*
 * Renders a new 200 by 50 pixel captcha image on each GET. Text is drawn with the listed colours
 * and bold 48-point fonts over a gradient background, with three noise passes, one of them
 * straight lines. When the caller already has a session, the captcha object is stored there under
 * simpleCaptcha, where other code can read it.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import cn.apiclub.captcha.Captcha;
import cn.apiclub.captcha.backgrounds.GradiatedBackgroundProducer;
import cn.apiclub.captcha.noise.StraightLineNoiseProducer;
import cn.apiclub.captcha.servlet.CaptchaServletUtil;
import cn.apiclub.captcha.text.renderer.DefaultWordRenderer;

@WebServlet(name = "captcha", urlPatterns = {"/captcha",  "/captcha.jsp", "/captcha.png"})
public class CaptchaServlet extends HttpServlet 
{

	@Override
	  public void doGet(HttpServletRequest req, HttpServletResponse res) 
	  {
	    final int width = 200, height = 50;

	    final List<Color> colorList = new ArrayList<Color>(3);
	    final List<Font> fontList = new ArrayList<Font>(3);
	        
	    colorList.add(Color.BLACK);
	    colorList.add(Color.BLUE);
	    colorList.add(Color.GREEN);
	        
	    fontList.add(new Font("Arial", Font.BOLD, 48));
	    fontList.add(new Font("Lucida Sans", Font.BOLD, 48));
	    fontList.add(new Font("Lucida Bright", Font.BOLD, 48));

	    final DefaultWordRenderer wordRenderer = new DefaultWordRenderer(colorList, fontList);
	        
	    final Captcha captcha = new Captcha.Builder(width, height).addText(wordRenderer)
	            .addNoise()
	            .addNoise(new StraightLineNoiseProducer())
	            .addNoise()
	            .addBackground(new GradiatedBackgroundProducer())
	            .build();
	            
	    // getSession(false) never creates a session, so a caller without one still gets an image,
	    // but no captcha is recorded for that caller.
	    final HttpSession session = req.getSession(false);
	    if (session != null) {
	    	session.setAttribute("simpleCaptcha", captcha);
	    }
	    
	    // The image is written whether or not it was stored in a session.
	    CaptchaServletUtil.writeImage(res, captcha.getImage());
	  }

}
