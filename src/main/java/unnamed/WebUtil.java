package unnamed;

public class WebUtil extends ApplicationHelper {
}
