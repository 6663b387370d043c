package unnamed;

public class functions extends ApplicationHelper {
}
