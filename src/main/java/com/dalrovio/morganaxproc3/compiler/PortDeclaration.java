/*
 * Describes one step port: its name, whether it takes a sequence, a three-state primary flag, the
 * allowed media types, a serialization map and its binding sequence. A new instance starts
 * unnamed, with primary undecided and any media type allowed, and is filled in through the setters
 * or built by the constructors. The binding sequence field is final and created per instance, so
 * getBinding always returns that same object.
 */
package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxproc3.binding.BindingSequence;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;

public class PortDeclaration {

	public static String UnnamedPortName = "!not-named";

	private	String		theName 		= UnnamedPortName;
	private boolean		isSequence 		= false;

	/**
	 * Stays Undefined until a constructor or setPrimary decides it; while Undefined, isPrimary()
	 * and isNonPrimary() both return false.
	 */
	private PrimaryValues			isPrimary 		= PrimaryValues.Undefined;

	private final	BindingSequence	theBinding		= new BindingSequence();

	private	MediatypeChecker	theContentTypes = MediatypeChecker.Any_Mediatype;
	
	private	Map					theSerializationMap = Map.EmptyMap;


	public PortDeclaration () {}
	
	/**
	 * Copies the name and primary state of theDeclaration and takes the sequence flag from the
	 * argument. The boolean isPrimary argument does not change the primary state; it only picks
	 * the content types: true gives Any_Mediatype, false copies the source's checker. The binding
	 * and serialization map are not copied, so the new port starts with its own empty
	 * BindingSequence and Map.EmptyMap.
	 */
	public PortDeclaration (PortDeclaration theDeclaration, boolean isSequence, boolean isPrimary) {
		
		this.theName			=	theDeclaration.theName;
		this.isSequence			=	isSequence;
		this.isPrimary			=	theDeclaration.isPrimary;
		
		if (isPrimary)
		
			this.theContentTypes = MediatypeChecker.Any_Mediatype;
		
		else 
			
			this.theContentTypes = theDeclaration.theContentTypes;
		
	}
	
	public PortDeclaration (String theName, boolean isSequence, boolean isPrimary, MediatypeChecker theContentTypes ) {
		
		this.theName 			= theName;
		this.isSequence 		= isSequence;
		this.setPrimary(isPrimary);
		this.theContentTypes 	= theContentTypes;
			
	}

	public PortDeclaration (String theName, boolean isSequence, PrimaryValues isPrimary, MediatypeChecker theContentTypes ) {
		
		this.theName 			= theName;
		this.isSequence 		= isSequence;
		this.isPrimary			= isPrimary;
		this.theContentTypes 	= theContentTypes;
			
	}
	
	public void setName(String theName) { this.theName = theName; }

	public String getName() { return this.theName; }

	public void setSequence(boolean isSequence) { this.isSequence = isSequence; }
	public boolean isSequence() { return this.isSequence; };

	public void setMediatype(MediatypeChecker theContentTypes) { this.theContentTypes = theContentTypes; }

	/**
	 * Replaces the field with a new checker built from the current one and the argument, so each
	 * call nests the previous checker inside the new one.
	 */
	public void addMediatype(MediatypeChecker aContentType) {
		
		// Add the given Mediatypes to the given content types 
		
		theContentTypes = new MediatypeChecker(theContentTypes, aContentType);	
	}

	public MediatypeChecker getMediatype() { return this.theContentTypes; }

	public enum PrimaryValues { Undefined,True,False};

	public void setPrimary(boolean isPrimary) {
		
		if (isPrimary) 
			this.isPrimary = PrimaryValues.True;
		else 
			this.isPrimary = PrimaryValues.False;	
	}
	
	public boolean isPrimary() { return (this.isPrimary == PrimaryValues.True); } 

	public boolean isNonPrimary() { return (this.isPrimary == PrimaryValues.False); }
	
	public boolean primaryUndefined() {return (this.isPrimary == PrimaryValues.Undefined); }
			
	public boolean checkBinding(BindingSequence theBindings, CompilationContext theContext) {


		return true;



	}

	public BindingSequence getBinding() { return theBinding; }

	public void setSerializationMap(Map theSerializationMap) { this.theSerializationMap = theSerializationMap;}

	public Map getSerializationMap() { return theSerializationMap; }

}
