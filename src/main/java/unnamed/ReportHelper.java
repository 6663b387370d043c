package unnamed;

public class ReportHelper extends ApplicationHelper {
}
