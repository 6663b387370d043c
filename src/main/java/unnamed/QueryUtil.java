package unnamed;

public class QueryUtil {
}
