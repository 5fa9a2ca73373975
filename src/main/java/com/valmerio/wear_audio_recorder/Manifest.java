/*
 * Holds one permission name string as a constant, nested under a permission class.
 */
package com.valmerio.wear_audio_recorder;

public final class Manifest {
	
public static final class permission{
		
		public static final String C2D_MESSAGE="com.valmerio.wear_audio_recorder.permission.C2D_MESSAGE";
	}
}
