package unnamed;

/** Target_Location_View: the sales target page of an office location (Year, Month, LocationID attributes) */
public class TargetLocationView extends ApplicationServlet {
}
