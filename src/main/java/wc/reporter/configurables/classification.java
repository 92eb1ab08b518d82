package wc.reporter.configurables;

import unnamed.ClassificationSet;

import wc.utils.utilProperties;

/**
 * This class is to handle the category classification data
 */
public class classification 
{
	/* category short name to be displayed to humans. */
	private String 		name		;
	/* the classification localized name */
	private String 		localizedName	;
	/* gui color. */
	private String 		color		;
	/* label will reference a text i18n entry. */
	private String 		label = null	;
	/* classification index. */
	private int     	classificationIndex;
	/**
	 * When false, localizedNameGet returns the stored name as is, even when it is empty.
	 */
	public boolean isLocalizable = true;  // flag to indicate if each category is localizable or not.
	private final String PROP_PULLDOWNS = "propPulldowns";  
	
	/**
	 * Leaves classificationIndex at 0, which gets the neutral default label and none of the
	 * property keywords unless a ClassificationSet entry uses index 0.
	 */
	public classification ()
	{
		super();
	}
	
	/**
	 * A constructor for a classification policy.
	 * @param classificationIndex An integer index for this policy.
	 * @param name A string name for the classification policy.
	 * @param color A color.
	 * @param label A string label for the classification policy.
	 */
	public classification ( int classificationIndex , String name , String color , String label  )
	{
		super();
		this.classificationIndex = classificationIndex;
		this.name = name;
		this.color = color;
		this.label = label;
	}
	
	
	/**
	 * Get the name of the classification policy.
	 * @return A String name as stored in this policy.
	 */
	public String nameGet () { return name; }
	/**
	 * Set the name of the classification policy.
	 * @param name 
	 */
	public void nameSet ( String name ) { this.name = name; }
	
	/**
	 * Set the label key. no need to pass a localized text.
	 * @param label 
	 */
	public void labelSet ( String label ) { this.label = label; }
	
	
	/**
	 * Helper method to set the label to the default given the classification type.
	 */
	private void setDefaultLabel()
	{
		// Index 1 maps to the acceptable key and 2 to the unacceptable key. Every other index,
		// including 0, maps to the neutral key.
		switch(classificationIndex)
		{
			case 1:
				label= "adAcceptable";
				break;
			case 2:
				label= "adUnacceptable";
				break;
			default:
				label= "adNeutral";
		}
	}
	
	
	/**
	 * Returns the label string, falling back to the default label for the classification type.
	 * @return a non localized label key.
	 */
	public String labelGet () 
	{
		// The default is stored at the first call, so a later classificationIndexSet does not
		// change the label.
		if (label == null)
			setDefaultLabel(); // default label key
		
		return label; 
	}
	/**
	 * Returns the localized name without any processing. 
	 * @return the stored localized name.
	 */
	public String rawLocalizedNameGet () { return localizedName; }
	
	/**
	 * Get the property keyword for this classification type.
	 * @return the keyword, or an empty string for other types.
	 */
	public String getPropertyKeyword(){
		if (ClassificationSet.ACCEPTABLE.classificationIndexGet() == this.classificationIndexGet())	
			return "categoryType.acceptable";	
		else if (ClassificationSet.NOT_ACCEPTABLE.classificationIndexGet() == this.classificationIndexGet())	
			return "categoryType.notAcceptable";		
		else if(ClassificationSet.NEUTRAL.classificationIndexGet() == this.classificationIndexGet())
			return "categoryType.neutral";		
		else
			return "";
	}

	/**
	 * Returns the localized name; an empty localizable name is looked up from the property of its classification type.
	 */
	public String localizedNameGet()  
	{
		// The lookup runs only for an exactly empty name. A null name is returned as null, and a
		// missing property yields "ERROR".
		if( isLocalizable && "".equals(localizedName) )
		{
			if (ClassificationSet.ACCEPTABLE.classificationIndexGet() == this.classificationIndexGet())	
				return utilProperties.getPropValue(PROP_PULLDOWNS, "categoryType.acceptable", "ERROR");	
			else if (ClassificationSet.NOT_ACCEPTABLE.classificationIndexGet() == this.classificationIndexGet())	
				return utilProperties.getPropValue(PROP_PULLDOWNS, "categoryType.notAcceptable", "ERROR");		
			else if(ClassificationSet.NEUTRAL.classificationIndexGet() == this.classificationIndexGet())
				return utilProperties.getPropValue(PROP_PULLDOWNS, "categoryType.neutral", "ERROR");
			else 
				return this.localizedName;
			
		}
		else
			return this.localizedName;
	}
		
	public void localizedNameSet( String localizedName ) { this.localizedName = localizedName; }
	
	
	public String colorGet () { return color; }
	public void colorSet ( String color ) { this.color = color; }
	
	public void classificationIndexSet (  String classificationIndex )
	{
		// Throws NumberFormatException for null or non-numeric text, leaving the current index
		// unchanged.
		this.classificationIndex = Integer.valueOf( classificationIndex ) ;
	}
	public int classificationIndexGet () { return classificationIndex; }
	
	@Override
	public String toString()
	{
		return this.name + ":" + this.classificationIndex; 
	}

	/**
	 * Two classifications are equal when their classification index is equal.
	 * @param obj
	 * @return 
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null) 
			return false;

		if (getClass() != obj.getClass()) 
			return false;

        final classification other = (classification) obj;
        
		if (this.classificationIndex != other.classificationIndex) 
			return false;

		return true;

	}

	@Override
	public int hashCode()
	{
		int hash = 5;
		// Depends only on the index, matching equals: index 2 gives 79 * 5 + 2 = 397.
		hash = 79 * hash + this.classificationIndex;
		return hash;
	}
	
	
}
