package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxproc3.XProcInterfaceException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A source unit under compilation. It tracks imported base URIs and declared extension steps, and
 * may have a parent unit.
 */
public interface CompilationUnit{
	

	/*
	 * A util that can declare a new extension step. 
	 */
	public boolean declareStep (StepDeclaration declaration, boolean makePrimitive); 

	
	public String getBaseURI();
	
	public void setUnitURI (XS_AnyURI uri);

	public XS_AnyURI getUnitURI ();


	/*
	 * Scan for syntax errors, store the intermediate of the thing.
	 */
	public List<PipelineDescriptor> compile(CompilationContext compCtxt, MoPLPipeline pipeline) throws XProcInterfaceException;
	
	/**
	 * Checked against the base URIs recorded through addImportedBaseURI.
	 */
	public boolean isAlreadyImported(XS_AnyURI url, boolean forExtensionLibrary);
	

	public void addImportedBaseURI(XS_AnyURI url);
	
	
	/*
	 * Mark a found circular reference, so that the first reference that enters a circular situation will resolve
	 */
	public void markCircularImport (XS_AnyURI baseURI);
	
	public StepDeclaration resolveCircularImport (QName name);
	
	public StepDeclaration getExtensionStep (QName name);
	
	public CompilationUnit getParentUnit();
	
}
