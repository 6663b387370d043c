package unnamed;

public class AppUtil extends ApplicationHelper {
}
