/*
 * Contract for one processing step: run receives a LoadContext plus callbacks for resolving keys
 * with documents, handling errors and signalling, and reports OK or ERROR.
 */
package unnamed;

public interface ProcessStep {
	public enum Result {
        OK, ERROR, 
    }
	public enum Flow {
        ERROR, CONTINUE 
    }
	
	public interface Callback {
        void execute();
    }

    public interface Resolver {
        Flow resolve(String key, String document);
    }

    public interface ErrorHandler {
        Flow handle(Throwable e);
    }
    
    public Result run(LoadContext context, Resolver resolver, ErrorHandler error, Callback callback);
}
