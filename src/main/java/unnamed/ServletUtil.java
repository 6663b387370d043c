package unnamed;

public class ServletUtil extends ApplicationHelper {
}
