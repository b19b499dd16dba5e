package app.loader;

import kotlinx.coroutines.flow.Flow;
import model.Item;
import request.Request;
import result.Result;

/**
 * Implementations report per item whether it is available and valid; load hands back a Flow of
 * Result.
 */
public interface Loader
{
    boolean isAvailable(Item item);
    boolean isValid(Item item);
    Flow<Result> load(Request request);
}
