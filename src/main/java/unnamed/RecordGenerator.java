/*
 * Contract for turning parsed token maps into records. Buffered records come from
 * getPartialRecords, which defaults to an empty collection.
 */
package unnamed;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Interface to generate parsed records
 */
public interface RecordGenerator {
    RecordInfo generate(Map<String, String> params) throws ParseException, IllegalArgumentException;

    default Collection<RecordInfo> getPartialRecords(boolean finalClose) { return Collections.EMPTY_LIST; }
}
