package unnamed;

/** AccountingUtil under the name the journal and stock pages use. */
public class JournalPoster extends AccountingUtil {
}
