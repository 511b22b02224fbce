package com.elsarix.extension.expansionfiles;

public final class R
{
	private R() {	}

	public static final class string 
	{
		private string() {	}

		public static int expansionfiles_extensionid 						=  0x7f0f004f;
	}
}
