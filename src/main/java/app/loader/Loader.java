package app.loader;

import gj.f_2;
import model.Item;
import request.Request;
import result.Result;

/**
 * Implementations report per item whether it is available and valid; load hands back an f_2 of
 * Result.
 */
public interface Loader
{
    boolean isAvailable(Item item);
    boolean isValid(Item item);
    f_2<Result> load(Request request);
}
