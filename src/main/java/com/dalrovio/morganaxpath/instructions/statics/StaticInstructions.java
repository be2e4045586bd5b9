/*
 * Holds one shared instance of each static instruction so that they can be reused. The shown
 * instruction classes keep no fields, so a single instance can serve any number of evaluations.
 */
package com.dalrovio.morganaxpath.instructions.statics;

public class StaticInstructions {
	public final static ConcatenatorInstruction ConcatenatorInstruction = 
    	new com.dalrovio.morganaxpath.instructions.statics.ConcatenatorInstruction ();
	
	/**
	 * JoinInstruction and RangeInstruction are package-private, so code outside this package gets
	 * their instances through these fields.
	 */
	public final static JoinInstruction JoinInstruction =
	   new com.dalrovio.morganaxpath.instructions.statics.JoinInstruction ();
	
	public final static RangeInstruction RangeInstruction =
	   new com.dalrovio.morganaxpath.instructions.statics.RangeInstruction ();
	
	public final static UnionInstruction UnionInstruction =
	   new com.dalrovio.morganaxpath.instructions.statics.UnionInstruction ();
   
	/**
	 * The field is named ContextNodeInstruction but holds a ContextItemInstruction.
	 */
	public final static ContextItemInstruction ContextNodeInstruction =
	  new com.dalrovio.morganaxpath.instructions.statics.ContextItemInstruction ();
	
	public final static DocumentNodeInstruction DocumentNodeInstruction =
	  new com.dalrovio.morganaxpath.instructions.statics.DocumentNodeInstruction ();
	
	public final static IsInSequenceInstruction IsInSequenceInstruction =
	  new com.dalrovio.morganaxpath.instructions.statics.IsInSequenceInstruction ();
}
