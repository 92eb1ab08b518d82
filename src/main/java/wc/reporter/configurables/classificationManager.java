package wc.reporter.configurables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Category;
import unnamed.ClassificationConfiguration;
import unnamed.ClassificationLoader;
import unnamed.ClassificationSet;
import unnamed.ConfigurationException;
import unnamed.EmptyClassificationConfiguration;
import unnamed.JsonHelper;

import wc.utils.list.listhackInterface;
import wc.utils.logging.logging;

/**
 * This class is to handle the category classification data. 
 */
public final class classificationManager
{
	private static final String className = "classificationManager";
	/**
	 * Static initializers run in textual order, so this instance exists before the static block
	 * below uses it.
	 */
	private static final classificationManager instance = new classificationManager();

	private List<ClassificationConfiguration> policies 
			= new ArrayList<ClassificationConfiguration>();	
	
	private ClassificationSet classificationset =  new ClassificationSet();
	
	public final static String DEFAULT_POLICY = "Default";
	private ClassificationConfiguration DEFAULT_CONFIG;
	public final static ClassificationConfiguration NO_CLASSIFICATIONS_CONFIG;

	/**
	 * Loading runs before NO_CLASSIFICATIONS_CONFIG is assigned, so that field is still null while
	 * load executes.
	 */
	static
	{
		instance.loadClassificationAndPolicies();
		NO_CLASSIFICATIONS_CONFIG = new EmptyClassificationConfiguration();
	}
	
	private classificationManager() 
	{
	}

	public static classificationManager getInstance() 
	{
	return instance;
	}
	
	/**
	 * use the default classification set.
	 */
	public void setDefaultClassificationSet()
	{
		// Later getClassificationSet and classificationItemSet calls use DEFAULT_SET instead of
		// the set held before.
		classificationset = ClassificationSet.DEFAULT_SET;		
	}
	
	public void addConfiguration ( ClassificationConfiguration configuration )
	{
		policies.add( configuration );
	}
	
	public boolean removeConfiguration( ClassificationConfiguration configuration ) 
	{
		// Matches by name rather than identity. Returns false when no stored policy has that name.
		return policies.remove( queryByName( configuration.getName() ) );
	}
	
	/**
	 * The default configuration is not in policies, so it is updated separately. This builds it
	 * first if it does not exist yet.
	 */
	public void removeCategoryIndex( int index )
	{
		for( ClassificationConfiguration configuration : policies )
		{
			configuration.removeCategory(index);
		}	
			// Also update the default policy
		getDefaultConfig().removeCategory(index);
	}
	
	/**
	 * add a classification configuration.
	 * @param jsonConfiguration 
	 */
	public void jsonConfigurationAdd ( String jsonConfiguration )
	{	
		// The JSON is read against the classification set held at call time.
		this.addConfiguration(ClassificationConfiguration.fromJson( JsonHelper.parse(jsonConfiguration), this.getClassificationSet()));
	}
	
	/**
	 * add a classification item to the set of classificationIndex.
	 * @param item 
	 */
	public void classificationItemSet( classification item )
	{
		classificationset.add(item);
	}
	
	/**
	 * Returns an unmodifiable view of the policies.
	 * @return
	 */
	public List<ClassificationConfiguration> configurationsGet () 
	{
		// Callers cannot modify the list, but it reflects later adds and removes.
		return Collections.unmodifiableList( policies ); 
	}

	/**
	 * Find a configuration by name, including the empty configuration.
	 * @param name
	 * @return the configuration or null if not found
	 */
	public ClassificationConfiguration queryByName ( String name )
	{
		// addConfiguration does not reject duplicate names, so the first policy added with a name
		// wins.
		for( ClassificationConfiguration configuration : policies )
		{
			if( configuration.getName().equals( name ) )
			{
				return configuration;
			}
		}
		// Also match the empty configuration, otherwise the caller would get null.
		if( NO_CLASSIFICATIONS_CONFIG.getName().equals(name) )
		{
			return NO_CLASSIFICATIONS_CONFIG;
		}
		return null;
	}
	
	/**
	 * Test if the name or classification policy already exists.
	 * @param configuration
	 * @return
	 */
	public boolean doesConfigurationAlreadyExist ( ClassificationConfiguration configuration ) 
	{
		// The default configuration is not stored in policies, so its name is checked separately.
		// Calling getDefaultConfig can build it here.
		return ( null != queryByName( configuration.getName() ) || 
				configuration.getName().equals(getDefaultConfig().getName())||
				configuration.getName().equals(NO_CLASSIFICATIONS_CONFIG.getName()));
	}
	
	/**
	 * Safe Get any configuration by name. Returns the default if policy is not found.
	 * @param name
	 * @return
	 */
	public ClassificationConfiguration getConfigurationByName( String name )
	{
		ClassificationConfiguration configuration = queryByName( name );
		
		if (null != configuration ) 
			return configuration;
		
		// Never returns null, because getDefaultConfig builds the default when it is absent.
		return getDefaultConfig();
	}
	
	/**
	 * @return the classification set
	 */
	public ClassificationSet getClassificationSet()
	{
			return classificationset;
	}

	/**
	 * Category index and text label.
	 * @return 
	 */
	public Map<String,String> getClassificationSetAsMap()
	{
		// Entries are keyed by index, so a later entry with the same index overwrites an earlier
		// one. Iteration order is not defined.
		Map<String,String> m = new HashMap<>();
		
		for( classification e :this.getClassificationSet() )
		{
			m.put(String.valueOf( e.classificationIndexGet() ), e.localizedNameGet()  );
		}
		return m;
	}
	
	/**
	 * Create a XML configuration script. Modify this if new members are added.
	 * @return
	 */
	public String toXmlScript ()
	{
		StringBuilder sb = new StringBuilder(512);
		sb.append(JsonHelper.header());
		sb.append("\n");
		sb.append("\t<instance class=\"").append(this.getClass().getName()).append("\">\n");
		
		for ( classification e :this.getClassificationSet() ) 
		{
			sb.append("\t\t<class classificationItem=\"").append(e.getClass().getName()).append("\">\n");
				sb.append( "\t\t\t<set name=\"" ).append( e.nameGet() ).append( "\" />\n" );
				// Uses the raw value so an empty localizable name is written empty, not replaced
				// by its property text.
				sb.append( "\t\t\t<set localizedName=\"" ).append( e.rawLocalizedNameGet() ).append( "\" />\n" );
				sb.append( "\t\t\t<set color=\"" ).append( e.colorGet() ).append( "\" />\n" );
				sb.append( "\t\t\t<set classificationIndex=\"" ).append( e.classificationIndexGet() ).append( "\" />\n" );
			sb.append("\t\t</class>\n");
		}
		
		// The Config script will write also the policies.
		for( ClassificationConfiguration e : policies  )
		{
			sb.append("\t\t<add jsonConfiguration=\"")
				.append( JsonHelper.toJson(e.toJsonModel()) )
				.append("\"/>\n");
		}
		sb.append("\t</instance>\n");
			
		sb.append(JsonHelper.footer());
		return sb.toString();
	}
	

	public void clearClassificationPolicies() 
	{
		// Clears the set in place. DEFAULT_CONFIG is kept until clearDefaultPolicy is called.
		classificationset.clear();
		policies.clear();
	}

	public void clearDefaultPolicy()
	{
		this.DEFAULT_CONFIG = null;
	}
	
	/**
	 * Load the classifications and classification configurations. A start up method.
	 */
	public void loadClassificationAndPolicies()
	{
		try 
		{
			// A ConfigurationException is logged and not rethrown, so start-up continues with
			// whatever was loaded.
			new ClassificationLoader().load();
		}
		catch (ConfigurationException ex)
		{
			logging.getInstance().perr(
					className, "loadClassificationAndPolicies", "Error loading classification policies" );
			
			logging.getInstance().perrStackTrace(className, "loadClassificationAndPolicies", ex  );
		}
	}
	
	/**
	 * Get the default configuration.
	 * @return 
	 */
	public ClassificationConfiguration getDefaultConfig()
	{
		if( null == this.DEFAULT_CONFIG )
		{
			classificationManager.instance.DEFAULT_CONFIG = createDefaultConfig();
		}
		return classificationManager.instance.DEFAULT_CONFIG;
	}
	
	/** 
	 * Create the default configuration from the category list; categories without a classification are neutral.
	 * @return 
	 */
 	private ClassificationConfiguration createDefaultConfig()
	{
		classification item;
		ClassificationConfiguration configuration
                = new ClassificationConfiguration( DEFAULT_POLICY, getClassificationSet() );

                for( Category e : listhackInterface.getInstance().getCategories() )
		{
			// -1 means the category has no classification, so it is marked NEUTRAL.
			int classificationIndex = listhackInterface.getInstance().getClassificationIndex(e.getId());
			if ( classificationIndex !=  - 1 )
			{
				item =  getClassificationSet().getByIndex(classificationIndex);
				configuration.setCategory(e.getId(), item );
			}
			else
			{
				configuration.setCategory(e.getId(), ClassificationSet.NEUTRAL); 
			}
		}

		return configuration;
	}
}
