package de.hybris.ant.taskdefs.migration;

/**
 * Runtime information about CSV structure containing required columns definition and current CSV processing state.
 * Class instance also allows to preserve current parsing state during reading CSV lines. 
 */

public class MigrateCsvConfigurationColumns
{
	/**
	 * A header row switches the state, and every later data row is read with that header's column
	 * indexes until the next header. Rows before any header stay in NO_HEADER and are ignored.
	 */
	public static enum RowState
	{
		//beginning of CSV file
		NO_HEADER,
		//meet the Media header
		MEDIA_HEADER,
		//meet the CockpitUIComponentConfiguration header
		CONF_HEADER
	}

	//processing state of current csv row 
	private RowState state = RowState.NO_HEADER;

	//index of 'code' column for Media
	private int mediaCodeIdx;

	//Media file description column index (file path and '&' id)
	private int mediaFileIdx;

	// referenced media code on configuration sheet
	private int confMediaCodeIdx;

	/**
	 * Column indexes stay 0 until a header sets them. Header scans start at cell 1, so 0 means the
	 * column was not found in the header.
	 */
	private int confObjIdx;

	private int confPrincipalIdx;

	private int confCodeIdx;


	protected RowState getState()
	{
		return state;
	}

	protected void setState(final RowState state)
	{
		this.state = state;
	}

	protected int getMediaCodeIdx()
	{
		return mediaCodeIdx;
	}

	protected void setMediaCodeIdx(final int mediaCodeIdx)
	{
		this.mediaCodeIdx = mediaCodeIdx;
	}

	protected int getMediaFileIdx()
	{
		return mediaFileIdx;
	}

	protected void setMediaFileIdx(final int mediaFileIdx)
	{
		this.mediaFileIdx = mediaFileIdx;
	}

	protected int getConfMediaCodeIdx()
	{
		return confMediaCodeIdx;
	}

	protected void setConfMediaCodeIdx(final int confMediaCodeIdx)
	{
		this.confMediaCodeIdx = confMediaCodeIdx;
	}

	protected int getConfObjIdx()
	{
		return confObjIdx;
	}

	protected void setConfObjIdx(final int confObjIdx)
	{
		this.confObjIdx = confObjIdx;
	}

	protected int getConfPrincipalIdx()
	{
		return confPrincipalIdx;
	}

	protected void setConfPrincipalIdx(final int confPrincipalIdx)
	{
		this.confPrincipalIdx = confPrincipalIdx;
	}

	protected int getConfCodeIdx()
	{
		return confCodeIdx;
	}

	protected void setConfCodeIdx(final int confCodeIdx)
	{
		this.confCodeIdx = confCodeIdx;
	}
}
