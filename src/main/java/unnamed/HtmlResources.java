package unnamed;

public class HtmlResources extends ApplicationHelper {
}
