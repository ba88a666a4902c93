/*
 * Holds one configuration entry gathered from two CSV sections, keyed by media code in the task's
 * map. A Media row creates it with only the file path, a configuration row with principal,
 * template code and code, and the setters fill in the other half when the matching row arrives
 * later.
 */
package de.hybris.ant.taskdefs.migration;

/**
 * Data collected from CSV row. 
 */
public class MigrateCsvRowData
{
	private String filePath;
	private String principal;
	private String objectTemplateCode;
	private String code;

	@Override
	public String toString()
	{
		return "path: " + this.filePath + ", principal: " + this.principal + ", object: " + this.objectTemplateCode;
	}

	/**
	 * Located in media sheet, provides file path with name
	 */
	public MigrateCsvRowData(final String filePath)
	{
		this.filePath = filePath;
	}

	/**
	 * Located in CockpitUIComponentConfiguration sheet
	 */
	public MigrateCsvRowData(final String principal, final String objectTemplateCode, final String code)
	{
		this.principal = principal;
		this.objectTemplateCode = objectTemplateCode;
		this.code = code;
	}

	/*
	 * Check correctness of filled parts of row data
	 */
	public boolean isRowCorrect()
	{
		// An entry counts as complete only when path, template code and code are non-null and
		// non-empty; principal is not checked here.
		return filePath != null && !filePath.isEmpty() && objectTemplateCode != null && !objectTemplateCode.isEmpty()
				&& code != null && !code.isEmpty();
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(final String filePath)
	{
		this.filePath = filePath;
	}

	public String getPrincipal()
	{
		return principal;
	}

	public void setPrincipal(final String principal)
	{
		this.principal = principal;
	}

	public String getObjectTemplateCode()
	{
		return objectTemplateCode;
	}

	public void setObjectTemplateCode(final String objectTemplateCode)
	{
		this.objectTemplateCode = objectTemplateCode;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(final String code)
	{
		this.code = code;
	}
}
