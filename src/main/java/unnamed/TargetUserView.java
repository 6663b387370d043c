package unnamed;

/** Target_User_View: the sales target page of a user (Year, Month, UserID attributes) */
public class TargetUserView extends ApplicationServlet {
}
