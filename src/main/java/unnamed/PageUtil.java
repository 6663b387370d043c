package unnamed;

public class PageUtil extends ApplicationHelper {
}
