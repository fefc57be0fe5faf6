/*
 * Describes one page and builds relative links between pages whose files sit at the root or one
 * folder deep.
 */
package accounting;

public final class PageEntry
{
	private String title;
	private String file;
	private String section;
	private String category;
	private String description;
	
	public PageEntry(String title, String file, String section, String category, String description)
	{
		// More than one slash, as in a/b/c, is rejected.
		if (file.indexOf('/') != file.lastIndexOf('/'))
			throw new IllegalArgumentException();
		this.title = title;
		this.file = file + ".html";
		this.section = section;
		this.category = category;
		this.description = description;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getFile()
	{
		return file;
	}
	
	public String relativePathTo(PageEntry dest)
	{
		int pos1 = file.indexOf('/');
		int pos2 = dest.file.indexOf('/');
		// Pages in the same folder link by bare file name. From inside a folder to another folder
		// or to the root, the link climbs with ../, e.g. a/x.html to b/y.html gives ../b/y.html.
		// From the root, the destination path is used as is.
		if (pos1 >= 0 && pos2 >= 0)
		{
			String prefix1 = file.substring(0, pos1);
			String prefix2 = dest.file.substring(0, pos2);
			if (prefix1.equals(prefix2))
				return dest.file.substring(pos2 + 1);
			else
				return "../" + dest.file;
		}
		else if (pos1 >= 0)
			return "../" + dest.file;
		else
			return dest.file;
	}
	
	public String getSection()
	{
		return section;
	}
	
	public String getCategory()
	{
		return category;
	}
	
	public String getDescription()
	{
		return description;
	}
}
