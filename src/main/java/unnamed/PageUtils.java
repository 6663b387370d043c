package unnamed;

public class PageUtils extends ApplicationHelper {
}
