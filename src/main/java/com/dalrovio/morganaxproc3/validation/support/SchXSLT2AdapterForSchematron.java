/*
 * Validates an XML document with Schematron through the SchXSLT2 transpiler in two XSLT 3.0
 * passes. First the transpiler stylesheet is compiled with the compile options and applied to the
 * schema documents, which yields a validation stylesheet. That stylesheet is then compiled and
 * applied to the document, producing SVRL that is converted into the validation report. Before
 * this, the parameters map is split: the compile-options entry, the XVRL-options entry and the
 * known static options are taken out of it, and the phase is added to the compile options.
 */
package com.dalrovio.morganaxproc3.validation.support;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector;
import com.dalrovio.morganaxproc3.connectors.XSLTStylesheet;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.steplibraries.validationsteps.ValidateWithSchematronStep;
import com.dalrovio.morganaxproc3.validation.ValidationReport;
import com.dalrovio.morganaxproc3.validation.XMLValidationAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SchXSLT2AdapterForSchematron implements XMLValidationAdapter {
    /**
     * Static flag shared by all instances, so the license notice is printed by the first
     * construction only.
     */
    private static boolean messageWritten = false;

    private static final String SchXSLT2_Namespace = "http://dmaus.name/ns/2023/schxslt";
    private static final QName OptionPhase = new QName(SchXSLT2_Namespace, "phase");
    /**
     * These transpiler options are moved out of the stylesheet parameters and into the compile
     * options whenever the caller supplies them.
     */
    private static final XS_QName[] StaticOptions = new XS_QName[] {
            new XS_QName(new QName(SchXSLT2_Namespace, "debug")),
            new XS_QName(new QName(SchXSLT2_Namespace, "streamable")),
            new XS_QName(new QName(SchXSLT2_Namespace, "location-function")),
            new XS_QName(new QName(SchXSLT2_Namespace, "fail-early"))
    };

    public SchXSLT2AdapterForSchematron() {
        super();

        if (!messageWritten) {
            XProcEngine.writeMessage("SchXslt2 Schematron to XSLT 3.0 transpiler is copyright (c) Alex Sample. Released under MIT license.");
            messageWritten = true;
        }
    }

    @Override
    public boolean canValidateWith(final XMLValidationAdapter.SchemaTypes mediaType) {
        // Only the Schematron schema type is accepted.
        return (SchemaTypes.Schematron.equals(mediaType));
    }

    @Override
    public boolean validate(final XMLDocument doc,
                            final List<XProcDocument> sch,
                            final SchemaTypes mediaType,
                            final Properties options,
                            final boolean allow_terminate_on_error,
                            final DynamicXProcContext xprocContext,
                            final MoPLLocator locator,
                            final XMLValidationAdapter.ReportFormats reportFormat,
                            final ModelNodeReceiver rec,
                            final ValidationReport report,
                            final EntityResolver resolver) throws Exception {
        // Both passes need an XSLT 3.0 processor, so validation fails at once without one.
        final XSLTConnector xslt = xprocContext.getXSLTConnector(XSLTConnector.KnownXSLTVersion.XSLT_3);
        if (xslt == null) {
            throw new Exception("Unsupported versionXSLT 3.0");
        }

        // The parameters option is cast to a Map, so it must hold one.
        Map params = (Map) options.get(ValidateWithSchematronStep.Option_Parameters);

        Map st_options = Map.EmptyMap;
        Map x_options = Map.EmptyMap;

        // The compile-options entry supplies st_options and is removed so it is not passed on as a
        // stylesheet parameter.
        XdmSequence x = params.get(ValidateWithSchematronStep.C_COMPILE);

        if (!x.isEmpty()) {
            st_options = (Map) x.first();
            params = (Map) params.remove(ValidateWithSchematronStep.C_COMPILE).first();
        }

        // The XVRL options are used only in the later SVRL-to-XVRL conversion.
        x = params.get(ValidateWithSchematronStep.C_XVRL);
        if (!x.isEmpty()) {
            x_options = (Map) x.first();
            params = (Map) params.remove(ValidateWithSchematronStep.C_XVRL);
        }

        // "#DEFAULT" means no phase was requested, so no phase option is added and the transpiler
        // uses its own default.
        final String options_phase = options.get(ValidateWithSchematronStep.OptionPhase).toString();
        if (!"#DEFAULT".equals(options_phase)) {
            // The phase is passed to the transpiler as a compile option, not as a parameter.
            st_options = new Map(st_options, new XS_QName(OptionPhase), new XS_String(options_phase));
        }

        // Prepare for applying SchXSLT2 transpiler.

        final URI transpiler = xprocContext.getPathFromProperties("Q{http://www.xml-project.com/morganaxproc}path_to_SchXSLT2_transpiler");
        if (transpiler == null) {
            throw new Exception("Unable to find transpiler for SchXSLT2. Check your configuration.");
        }

        // Each static option found in params is removed from params and added to st_options with
        // its value unchanged.
        for (XS_QName static_option : StaticOptions) {
            if (params.contains(static_option)) {
                x = params.get(static_option);
                params = (Map) params.remove(static_option).first();
                st_options = new Map(st_options, static_option, x);
            }
        }

        // The transpiler is read from the local file system, so the configured path has to be a
        // file URI.
        final SAXSource input = new SAXSource(new InputSource(new FileInputStream(new File(transpiler))));
        final XSLTStylesheet compiler_step = xslt.compile(input, XSLTConnector.KnownXSLTVersion.XSLT_3, st_options, xprocContext);
        // The transpiler runs over all the schema documents in sch, with the remaining params.
        final XSLTStylesheet.XSLTResult compiled = compiler_step.applyTemplates(sch, null, false,
                XSLTConnector.KnownXSLTVersion.XSLT_3, params, null, null, null, xprocContext, false);

        if (compiled.hasErrors()) {
            throw new Exception("Unable to compile transpiler stylesheet '" + transpiler.toASCIIString() + "': " + compiled.getErrors().toString());
        }

        // The first primary result is the generated validation stylesheet.
        final XProcDocument compiled_xslt = compiled.getPrimaryResult().get(0);
        final XSLTStylesheet style = xslt.compile(compiled_xslt.asSource(), XSLTConnector.KnownXSLTVersion.XSLT_3, params, xprocContext);
        final ArrayList<XProcDocument> sources = new ArrayList<XProcDocument>(1);
        sources.add(doc);
        // The generated stylesheet is applied to the single source document.
        final XSLTStylesheet.XSLTResult result = style.applyTemplates(sources, null, false, XSLTConnector.KnownXSLTVersion.XSLT_3, params, null, null, null, xprocContext, false);
        if (result.hasErrors()) {
            throw new Exception("Error from applying source document to '" + transpiler.toASCIIString() + "': " + result.getErrors().toString());
        }
        // The first primary result of the second pass is the SVRL report.
        final XProcDocument svrl = result.getPrimaryResult().get(0);

        // When SVRL output is requested, the raw SVRL is attached to the report as well.
        if (reportFormat == XMLValidationAdapter.ReportFormats.SVRL) {
            report.addOriginalReport(svrl);
        }

        // Convert the SVRL result into the validation report.
        final boolean hasErrors = ValidateWithSchematronStep.convertSVRLtoXVRL(report, doc.getBaseURI(),
                sch.get(0).getBaseURI(), svrl, x_options, reportFormat == XMLValidationAdapter.ReportFormats.SVRL,
                xprocContext, "SchXslt2");

        // With terminate_on_error disabled, true is returned even when the SVRL holds errors.
        if (allow_terminate_on_error) {
            return !hasErrors;
        } else {
            return true;
        }

    }
}
