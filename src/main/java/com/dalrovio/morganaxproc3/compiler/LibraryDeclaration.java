/*
 * Collects the contents of a p:library during compilation: step declarations keyed by type, static
 * declarations in order, and the base URIs it has imported or marked as circular imports. Imported
 * URIs are normalized with P_Urify both when added and when checked, so equivalent spellings count
 * as one import. resolveCircularImport uses the circular marks to find a public step in an
 * enclosing compilation unit reached through the parent chain.
 */
package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcInterfaceException;
import com.dalrovio.morganaxproc3.functions.P_Urify;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

public class LibraryDeclaration implements CompilationUnit {

	private final HashMap<QName,StepDeclaration> stepDeclarations=new HashMap<QName, StepDeclaration>();
	private final List<DeclaredStatics> staticsDeclarations=new LinkedList<LibraryDeclaration.DeclaredStatics>();	
	private final HashSet<XS_AnyURI> theImportedBaseURIs=new HashSet<XS_AnyURI>();
	private final HashSet<XS_AnyURI> theCircularImportURIs=new HashSet<XS_AnyURI>();
	private final CompilationUnit theParent;
	private XS_AnyURI theUnitURI=null;
	
	public LibraryDeclaration (CompilationUnit parent) {
		theParent=parent;
	}
	
	@Override
	public CompilationUnit getParentUnit() {
		return theParent;
	}

	@Override
	public boolean declareStep(StepDeclaration stepDeclaration, boolean isDeclaredStep) {
		// The first declaration of a type is kept; a duplicate is rejected with false and leaves
		// the map unchanged.
		if (stepDeclarations.containsKey(stepDeclaration.getType())) {
			return false;
		}
		else {
			stepDeclarations.put(stepDeclaration.getType(), stepDeclaration);
			return true;
		}
	}


	@Override
	public String getBaseURI() {
		return "";
	}

	@Override
	public List<PipelineDescriptor> compile(CompilationContext context, MoPLPipeline outermostParent) throws XProcInterfaceException {
		throw new XProcInterfaceException(null,"Stand-alone compilation of p:library not implemented yet.");
	}


	@Override
	public boolean isAlreadyImported(XS_AnyURI normalizeBaseURI,boolean isIncluded) {
		if (theImportedBaseURIs.contains(P_Urify.normalize(normalizeBaseURI))) {
			return true;
		}
		return false;
	}

	@Override
	public void markCircularImport(XS_AnyURI normalizeLoop) {
		// Stored as given, without normalizing, and compared later against the unit URIs along the
		// parent chain.
		theCircularImportURIs.add(normalizeLoop);
	}

	@Override
	public void setUnitURI(XS_AnyURI normalizeBaseURI) {
		theUnitURI=normalizeBaseURI;
	}

	@Override
	public XS_AnyURI getUnitURI() {
		return theUnitURI;
	}

	@Override
	public void addImportedBaseURI(XS_AnyURI baseURI) {
		theImportedBaseURIs.add(P_Urify.normalize(baseURI));
	}

	public Iterable<StepDeclaration> getDeclaredSteps () {
		return stepDeclarations.values();
	}
	@Override
	public StepDeclaration resolveCircularImport(QName extensionStepName) {
		
		for (XS_AnyURI uri:theCircularImportURIs) {
			CompilationUnit ancestor=null;
			CompilationUnit p=theParent;
			// Walks all the way to the root, so when several ancestors share the URI the outermost
			// one is used.
			while (p!=null) {
				if (uri.equals(p.getUnitURI())) {
					ancestor=p;
				}
				p=p.getParentUnit();
			}
			
			if (ancestor!=null) {
				StepDeclaration step=ancestor.getExtensionStep(extensionStepName);
				// A step that is found but not public is skipped and the next marked URI is tried.
				// HashSet iteration order decides which of several matches is returned.
				if (step!=null && step.getVisibility()==XProcParser.Visibility.Public) {
					return step;
				}
			}
		}
		
		return null;
	}

	@Override
	public StepDeclaration getExtensionStep(QName type) {
		return stepDeclarations.get(type);
	}

	public void addStatics(QName name, SequenceType type, boolean isPublic, XdmSequence value) {
		// Appended in call order with no duplicate check, so two entries with the same name can
		// both appear.
		staticsDeclarations.add(new DeclaredStatics(name,type,isPublic,value));
	}

	public List<DeclaredStatics> getDeclaredStatics () {
		return staticsDeclarations;
	}

	/**
	 * Instances are made only through addStatics, since the constructor is private, and all fields
	 * are final.
	 */
	public class DeclaredStatics {
		
		private final QName theName;
		private final SequenceType theType;
		private final boolean isPublic;
		private final XdmSequence theValue; 

		private DeclaredStatics (QName name, SequenceType type, boolean isPublic, XdmSequence value) {
			theName=name;
			theType=type;
			this.isPublic=isPublic;
			theValue=value;
		}
		
		public QName getName () {
			return theName;
		}
		
		public SequenceType getType () {
			return theType;
		}
		
		public boolean isPublic () {
			return isPublic;
		}
		
		public XdmSequence getValue () {
			return theValue;
		}
	}
}
