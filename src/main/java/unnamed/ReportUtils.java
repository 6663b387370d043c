package unnamed;

public class ReportUtils extends ApplicationHelper {
}
