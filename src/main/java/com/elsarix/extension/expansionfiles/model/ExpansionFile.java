package com.elsarix.extension.expansionfiles.model;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * An APK expansion file: main or patch, with its version and size. On disk it is
 * <external storage>/Android/obb/<package name>/<main|patch>.<fileVersion>.<package name>.obb
 */
public class ExpansionFile
{
	public final boolean main;
	public final int fileVersion;
	public final int fileSize;


	public ExpansionFile( boolean main, int fileVersion, int fileSize )
	{
		this.main = main;
		this.fileVersion = fileVersion;
		this.fileSize = fileSize;
	}


	public String type()
	{
		return main ? "main" : "patch";
	}


	public static String getFilenameForExpansionFile( Context context, ExpansionFile file )
	{
		return file.type() + "." + file.fileVersion + "." + context.getPackageName() + ".obb";
	}


	public static String getRawpathForExpansionFile( Context context, ExpansionFile file )
	{
		File obbDir = new File( Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName() );
		return new File( obbDir, getFilenameForExpansionFile( context, file ) ).getPath();
	}


	/**
	 * Reads the type and version back from an expansion file's name, and the size from the file.
	 */
	public static ExpansionFile fromPath( String path )
	{
		File file = new File( path );
		String[] parts = file.getName().split( "\\." );
		if (parts.length < 3 || !(parts[0].equals( "main" ) || parts[0].equals( "patch" )))
		{
			throw new IllegalArgumentException( "Not an expansion file: " + path );
		}
		return new ExpansionFile( parts[0].equals( "main" ), Integer.parseInt( parts[1] ), (int) file.length() );
	}

}
