package unnamed;

public class PageHelper extends ApplicationHelper {
}
