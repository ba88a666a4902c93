/*
 * Base for Ant tasks that act on one named type system of a tenant. execute only delegates to
 * executeTypeSystemTask, and the name and tenant are set as Ant attributes and kept protected so
 * that subclasses read them directly.
 */
package de.hybris.ant.taskdefs.init;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public abstract class AbstractTypeSystemTask extends Task
{
	protected String typeSystemName;
	protected String tenantId;

	@Override
	public void execute() throws BuildException
	{
		executeTypeSystemTask();
	}

	public abstract void executeTypeSystemTask();

	public String getTypeSystemName()
	{
		return typeSystemName;
	}

	public void setTypeSystemName(final String typeSystemName)
	{
		this.typeSystemName = typeSystemName;
	}

	public String getTenantId()
	{
		return tenantId;
	}

	public void setTenantId(final String tenantId)
	{
		this.tenantId = tenantId;
	}

	protected String getPlatformHome()
	{
		return getProject().getProperty("platformhome");
	}

}
