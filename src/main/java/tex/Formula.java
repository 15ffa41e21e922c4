package tex;

import java.util.List;

import rus.sketchpad.gui.text.ComponentRenderer;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.flavours.text.input.ExpressionFormatter;
import rus.sketchpad.gui.text.flavours.text.input.HtmlToTeXConverter;
import rus.sketchpad.gui.text.flavours.text.input.SourceType;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;
import rus.sketchpad.gui.text.TextDocumentBase;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.gui.text.flavours.text.structure.AlignmentFormat;
import rus.sketchpad.gui.text.flavours.text.structure.FractionBlock;
import rus.sketchpad.gui.text.flavours.text.structure.MatrixFormat;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.BracketsDecorator2;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.DecorationFormat;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.SqrtFormat;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import rus.sketchpad.view.ObjectFormatters;
import tex.tree.View2;

/**
 * A TeX document: a FormulaBox of paragraphs built from TeX markup, an expression or html, with the
 * names resolver and object formatter its references are shown through.
 */
public class Formula extends TextDocumentBase {
	/**
	 * Built once when the class loads; every getter below hands out this same instance.
	 */
	private static final Format2 DEFAULT_FORMAT = createDefaultFormat();

	/**
	 * The font defaults together with each kind of block's own defaults (paragraph alignment,
	 * brackets, roots, decorations, matrices), so a block built outside the TeX parser, e.g. by the
	 * expression formatter, still finds every parameter it reads.
	 */
	private static Format2 createDefaultFormat() {
		final Format2 format = new SimpleFormat();
		format.copyValuesFrom(FontFormat.createDefault());
		format.copyValuesFrom(AlignmentFormat.createDefault5());
		format.copyValuesFrom(BracketsDecorator2.createDefault4());
		format.copyValuesFrom(SqrtFormat.createDefault3());
		format.copyValuesFrom(DecorationFormat.createDefault2());
		format.copyValuesFrom(MatrixFormat.createDefault6());
		format.copyValuesFrom(FractionBlock.createDefault());
		return format;
	}

	public Formula(final FormulaBox box) {
		super(box);
		// The box answers getRoot with this document, so the link has to be in place before
		// anything walks up from a block.
		box.setDocument(this);
	}

	/**
	 * Builds the document from source of the given kind; a source that does not parse throws.
	 */
	public static Formula parse(final SourceType type, final String source, final NamesResolver resolver,
			final ObjectFormatter formatter) throws Exception {
		final List paragraphs;
		switch (type) {
		case EXPRESSION:
			paragraphs = ExpressionFormatter.layoutText(source, resolver, formatter);
			break;
		case HTML_MARKUP:
			paragraphs = HtmlToTeXConverter.convertHtml(source, resolver, formatter);
			break;
		case TeX_MARKUP:
		// Any other source kind is read as TeX, the same as TeX_MARKUP.
		default:
			paragraphs = TeXFormulaParser.parseTeX(source);
			break;
		}
		// An empty paragraph list still gives a document with one empty paragraph, since the box
		// adds a placeholder.
		final Formula formula = new Formula(new FormulaBox(paragraphs));
		formula.setNamesResolver(resolver);
		// Without a formatter of its own (the inline editors pass none) references show through
		// the default one.
		formula.setObjectFormatter(null != formatter ? formatter : ObjectFormatters.DEFAULT_FORMATTER);
		return formula;
	}

	/**
	 * Same as parse, including the exceptions it throws.
	 */
	public static Formula create(final SourceType type, final String source, final NamesResolver resolver,
			final ObjectFormatter formatter) throws Exception {
		return parse(type, source, resolver, formatter);
	}

	/**
	 * Same as parse, including the exceptions it throws.
	 */
	public static Formula fromSource(final SourceType type, final String source, final NamesResolver resolver,
			final ObjectFormatter formatter) throws Exception {
		return parse(type, source, resolver, formatter);
	}

	/**
	 * The format every document starts from (shared: callers copy it before changing).
	 */
	public static Format2 getDefaultFormat() {
		return DEFAULT_FORMAT;
	}

	/**
	 * The same shared instance as getDefaultFormat.
	 */
	public static Format2 getDefaults() {
		return getDefaultFormat();
	}

	/**
	 * The same shared instance as getDefaultFormat.
	 */
	public static Format2 defaultFormat() {
		return getDefaultFormat();
	}

	@Override
	public FormulaBox getModel() {
		// The constructor passes a FormulaBox as the document, which this cast relies on.
		return (FormulaBox) document;
	}

	public FormulaBox getRoot() {
		return getModel();
	}

	public FormulaBox root() {
		return getModel();
	}

	public FormulaBox getBox() {
		return getModel();
	}

	/**
	 * The laid-out view of the whole document for the target.
	 */
	public View2 layout(final RenderTarget target) {
		return getModel().getView(target);
	}

	public ComponentRenderer createRenderer(final RenderTarget target) {
		return rendererFor(target);
	}

	public View2 frameFor(final RenderTarget target) {
		return layout(target);
	}
}
