/*
 * Combines a WYSIWYG rich-text pane and a plain text area for raw HTML markup into one panel. A
 * CardLayout shows one of them at a time, and a shared toggle action switches between them. Only
 * one editor is active at a time: activeEditor decides where getText, setText, key events and
 * gathered canvas objects go. Only the active editor's document carries docListener, which
 * forwards its edits to the registered change listeners. Switching copies the text from the old
 * editor to the new one and clears the new editor's undo stack. Palette, filter, names resolver
 * and formatter go to both editors, directly or by name through setParameter.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import richtext.ObjectFormatter;
import richtext.NamesResolver;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.ParameterTarget;
import rus.sketchpad.gui.components.CanvasInputPanel;
import rus.sketchpad.gui.components.editors.htmleditor.HtmlEditorHelper;
import rus.sketchpad.gui.components.expression.EditorListener;
import rus.sketchpad.helpers.ChangeListenerList;
import rus.sketchpad.helpers.ColorPalette;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.dependencies.DependencyChainFactory;
import rus.sketchpad.model.dependencies.chainImplementations.DependencyChain0;
import rus.sketchpad.view.ObjectFormatters;

import filter.Filter;
import filter.TrueFilter;
import app.UiUtils;

/**
 * Панель с ричтекстовым редактором.
 */
public class RichTextEditor extends CanvasInputPanel
        implements FocusListener, ParameterTarget {
    /** Имя карточки с тулбаром и мультистрочным редактором. */
    private static final String RAW_CARD_NAME = "raw";

    /** Имя карточки с тулбаром и richtext-редактором. */
    private static final String WYSIWYG_CARD_NAME = "wysiwyg";

    /** ВизВиг-редактор. */
    private final RichTextPane wysiwygEditor = new RichTextPane();

    /** Помощник визвиг-редактирования. */
    private final RichTextEditorHelper wysiwygHelper = RichTextEditorHelper.getHelper(wysiwygEditor);

    /** Тулбар для визвиг-редактирования. */
    private final JToolBar wysiwygToolbar = new JToolBar();

    /** Скроллер визвиг-вкладки. */
    private final JScrollPane wysiwygScrollPane;

    /** Панель с тулбаром и richtext-редактором. */
    private final JPanel cardWysiwyg = new JPanel();

    /** Мультистрочный редактор. */
    private final JTextArea rawEditor = new JTextArea();

    /** Помощник текстового редактора. */
    private final HtmlEditorHelper rawHelper = HtmlEditorHelper.getHelper(rawEditor);

    /** Тулбар для сырого редактирования. */
    private final JToolBar rawToolbar = new JToolBar();

    /**
     * Scroll pane around the raw editor; it is kept as a field so the size setters below can reach
     * it.
     */
    private final JScrollPane rawScrollPane;
    
    /**
     * Card holding the raw toolbar and the raw scroll pane, registered in cardsPanel under
     * RAW_CARD_NAME.
     */
    private final JPanel cardRaw = new JPanel();

    /** Панель с карточками. */
    private final JPanel cardsPanel = new JPanel();

    /**
     * Listeners notified, with this panel as the source, whenever the active editor's document
     * changes.
     */
    private final ChangeListenerList listeners = new ChangeListenerList();

    /**
     * Листенер на изменения в документе текста.
     */
    private final DocumentListener docListener = new DocumentListener() {
        // Inserts, removals and attribute changes all produce the same notification, so listeners
        // learn only that the text changed, not how. The listener sits only on the active editor's
        // document, so edits in the hidden editor are not reported.
        public void insertUpdate(DocumentEvent e) {
            listeners.fireChanged(RichTextEditor.this);
        }

        public void removeUpdate(DocumentEvent e) {
            listeners.fireChanged(RichTextEditor.this);
        }

        public void changedUpdate(DocumentEvent e) {
            listeners.fireChanged(RichTextEditor.this);
        }
    };

    /** Текущий редактор. */
    private JTextComponent activeEditor = null;

    /** Компоновщик переключаемой карточки. */
    private final CardLayout cardLayout = new CardLayout();
    
    /** Один Action назначен переключателям обоих редакторов. */
    private final AbstractAction switchAction = new AbstractAction() {
    	{
        	// The name is HTML whose content is escaped, so the button label reads literally as
        	// "<html>" instead of being parsed as markup.
        	putValue(Action.NAME, "<html>&lt;html&gt;</html>");
        	putValue(Action.SHORT_DESCRIPTION, 
        			"Перейти в режим редактирования html-разметки");
    	}
		// Both toggle buttons share this action, so pressing either one flips the mode, whichever
		// card it sits on.
		public void actionPerformed(ActionEvent e) {
			switchCards();
		}
    };
    
    /** Кнопка переключения режима на карточке сырой html-разметки. */
    private final JToggleButton btnSwitchRaw = new JToggleButton(switchAction);
    
    /**
     * Toggle button on the WYSIWYG card; setActiveEditor keeps it in the same selected state as
     * btnSwitchRaw.
     */
    private final JToggleButton btnSwitchWysiwyg = new JToggleButton(switchAction);

    /** Фильтр захвачиваемых объектов. */
    private Filter objectFilter = TrueFilter.INSTANCE;
    
    /** Листенер захвата фокуса. */
    private final EditorListener callback = new GathererCallback();
    
    /**
     * Основной конструктор.
     */
    public RichTextEditor() {
        // WYSIWYG card: the scroll pane goes in the centre, and a toolbar with the helper's shared
        // tools plus the switch button goes at the top.
        cardWysiwyg.setLayout(new BorderLayout());
        wysiwygScrollPane = new JScrollPane(wysiwygEditor);                
        cardWysiwyg.add(wysiwygScrollPane, BorderLayout.CENTER);
        
        // Добавляем общий тулбар помощника
        JToolBar sharedToolBar = wysiwygHelper.getSharedToolBar();
        
        wysiwygToolbar.setFloatable(false);
        wysiwygToolbar.setRollover(true);
        wysiwygToolbar.add(sharedToolBar);

        // Добавляем кнопку переключения на вкладку редактирования rawHtml
        wysiwygToolbar.addSeparator();
        wysiwygToolbar.add(btnSwitchWysiwyg);
        btnSwitchWysiwyg.setAlignmentX(Component.RIGHT_ALIGNMENT);
        
        cardWysiwyg.add(wysiwygToolbar, BorderLayout.NORTH);

        // Цепляем к редактору попапы.
        wysiwygHelper.attachPopup();
                
        // The raw card is built the same way, with its own helper toolbar and btnSwitchRaw.
        cardRaw.setLayout(new BorderLayout());
        rawScrollPane = new JScrollPane(rawEditor);
        cardRaw.add(rawScrollPane, BorderLayout.CENTER);

        // Добавляем общий тулбар помощника
        JToolBar rawSharedToolBar = rawHelper.getSharedToolBar();

        rawToolbar.setFloatable(false);
        rawToolbar.setRollover(true);
        rawToolbar.add(rawSharedToolBar);

        // Добавляем кнопку переключения на вкладку визвиг-редактирования
        rawToolbar.addSeparator();
        rawToolbar.add(btnSwitchRaw);
        btnSwitchRaw.setAlignmentX(Component.RIGHT_ALIGNMENT);

        cardRaw.add(rawToolbar, BorderLayout.NORTH);
        
        // Цепляем к редактору попапы.
        rawHelper.attachPopup();

        // Настраиваем отображение.
        rawEditor.setTabSize(4);
        // The raw markup gets a fixed monospaced font; setBaseFont changes only the WYSIWYG
        // helper, so this font stays.
        rawEditor.setFont(new Font("Monospaced", Font.PLAIN, 16));
        
        cardsPanel.setLayout(cardLayout);
        cardsPanel.add(cardWysiwyg, WYSIWYG_CARD_NAME);
        cardsPanel.add(cardRaw, RAW_CARD_NAME);
        // activeEditor is still null here, so no text is copied; this attaches docListener to the
        // WYSIWYG document and clears both toggle buttons. It must run before any setText or
        // getText call, since both dereference activeEditor.
        setActiveEditor(wysiwygEditor);

        // The visible card must match activeEditor; WYSIWYG is the starting mode.
        cardLayout.show(cardsPanel, WYSIWYG_CARD_NAME);

        setLayout(new BorderLayout());
        
        add(cardsPanel, BorderLayout.CENTER);
        
        // Both editors report focus to this panel, so focusing either one captures canvas object
        // input.
        wysiwygEditor.addFocusListener(this);
        rawEditor.addFocusListener(this);
        
        wysiwygEditor.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseClicked(MouseEvent e) {
        		int pos = wysiwygEditor.getUI().viewToModel(wysiwygEditor, e.getPoint());
        		StyledDocument doc = (StyledDocument) wysiwygEditor.getDocument();
        		AttributeSet attrs = doc.getCharacterElement(pos).getAttributes();
        		// Извлечём из атрибутов символа ключ "formula".
        		String formula = (String) attrs.getAttribute("formula");
        		if (formula == null) {
        			return;
        		}
        		
        	}
        });
    }
    
    /**
     * Установка палитры помощникам.
     * 
     * @param palette палитра
     */
    public void setPalette(ColorPalette palette) {
        wysiwygHelper.setPalette(palette);
        rawHelper.setPalette(palette);
    }

    /**
     * Переключение карточек.
     * При переключении изменяем активный редактор. 
     * Меняем состояние кнопок переключения.
     * Ещё в переключении сбрасываем стек undo'ов. 
     */
    public void switchCards() {
        // The branch picks the other editor. setActiveEditor first moves the text across, then the
        // matching card is shown. Finally the newly active helper's undo stack is flushed, so its
        // history starts from the copied text.
        if (activeEditor == rawEditor) {
            setActiveEditor(wysiwygEditor);
            cardLayout.show(cardsPanel, WYSIWYG_CARD_NAME);
            wysiwygHelper.flushUndo();
        } else {
            setActiveEditor(rawEditor);      
            cardLayout.show(cardsPanel, RAW_CARD_NAME);
            rawHelper.flushUndo();
        }        
    }
    
    /**
     * Установка текущего активного редактора.
     * 
     * @param editor новый активный редактор
     */
    private void setActiveEditor(JTextComponent editor) {
        // The order matters. The old text is read and docListener removed before activeEditor is
        // replaced. The listener is added to the new document only after setText, so copying the
        // text notifies no change listeners. Example: switching from WYSIWYG with content X reads
        // X, detaches the listener, calls rawEditor.setText(X), then attaches the listener to the
        // raw document. On the first call text stays null, so the new editor keeps its own
        // content.
        String text = null;
        if (activeEditor != null) {
            text = activeEditor.getText();
            
            activeEditor.getDocument().removeDocumentListener(docListener);
        }                        

        this.activeEditor = editor;

        if (text != null) {
            activeEditor.setText(text);                        
        }
        
        activeEditor.getDocument().addDocumentListener(docListener);
        
        // Both toggle buttons show the same state: selected in raw mode, cleared in WYSIWYG mode.
        // The button on either card therefore reflects the current mode.
        if (activeEditor == rawEditor) {
        	btnSwitchRaw.setSelected(true);
            btnSwitchWysiwyg.setSelected(true);
        } else {
        	btnSwitchRaw.setSelected(false);
            btnSwitchWysiwyg.setSelected(false);
        }
    }
    
    /**
     * Установить режим редактирование сырого html.
     */
    public void setRawEditing() {
        // switchCards always toggles, so this guard makes the call do nothing when raw mode is
        // already active.
        if (activeEditor != rawEditor) {
            switchCards();
        }
    }
    
    /**
     * Установить режим wysiwyg-редактирования.
     */
    public void setWysiwygEditing() {
        // Same guard for WYSIWYG mode, so a repeated call does not switch back.
        if (activeEditor != wysiwygEditor) {
            switchCards();
        }
    }
    
    /**
     * Сброс стека отмены.
     */
    public void flushUndo() {
        // Flushes both helpers, unlike switchCards, which flushes only the newly active one.
        wysiwygHelper.flushUndo();
        rawHelper.flushUndo();
    }

    /**
     * Установка базового шрифта.
     * 
     * @param font базовый шрифт
     */
    public void setBaseFont(Font font) {
        wysiwygHelper.setBaseFont(font);
    }

    /**
     * Установка базового цвета.
     * 
     * @param color базовый цвет
     */
    public void setBaseForeground(Color color) {
        wysiwygHelper.setBaseForeground(color);        
    }    

    /**
     * Задаёт содержимое редактора.
     * 
     * @param text текст
     */
    public void setText(String text) {
    	// Only the active editor receives the text; the hidden editor gets it when the next switch
    	// copies it across. The document property is always set on the WYSIWYG document, whichever
    	// editor is active. docListener is attached to the active document, so this call notifies
    	// change listeners.
    	activeEditor.setText(text);
        wysiwygEditor.getDocument().putProperty("USE_ADVANCED_SERIALIZING", Boolean.TRUE);                                
    }

    /**
     * Вернуть текст.
     * 
     * @return текст из активного редактора
     */
    public String getText() {
    	// In raw mode this is the markup typed in the text area; in WYSIWYG mode it is the pane's
    	// own getText result.
    	return activeEditor.getText();
    }

    /**
     * Возвращает Wysiwyg-редактор.
     * 
     * @return Wysiwyg-редактор
     */
    public RichTextPane getWysiwygPane() {
        return wysiwygEditor;
    }

    /**
     * Вернуть текстовый редактор.
     * 
     * @return текстовый редактор
     */
    public JTextArea getRawPane() {
        return rawEditor;
    }
    
    public void addChangeListener(ChangeListener lstn) {
        listeners.addListener(lstn);
    }

    public void removeChangeListener(ChangeListener lstn) {
        listeners.removeListener(lstn);
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
        wysiwygHelper.setEnabled(value);
        rawHelper.setEnabled(value);
    }

    /**
     * Forwarded to both helpers, so the hidden editor already matches when it is switched in.
     */
    public void setEditable(boolean value) {
        wysiwygHelper.setEditable(value);
        rawHelper.setEditable(value);        
    }

    /**
     * Установка минимального размера редактора.
     * Размер задаётся скроллерам обоих редакторов.
     * 
     * @param size минимальный размер
     */
    public void setMinimumSizeEx(Dimension size) {
    	// Sizes go to both scroll panes, so the limit holds whichever card is shown; the outer
    	// panel's own sizes are left unchanged.
    	wysiwygScrollPane.setMinimumSize(size);
    	rawScrollPane.setMinimumSize(size);
    }
    
    /**
     * Установка максимального размера редактора.
     * 
     * @param size максимальный размер
     */
    public void setMaximumSizeEx(Dimension size) {    	
    	wysiwygScrollPane.setMaximumSize(size);
    	rawScrollPane.setMaximumSize(size);
    }    
    
    /**
     * Установка предпочитаемого размера редактора.
     * 
     * @param size предпочитаемый размер
     */
    public void setPreferredSizeEx(Dimension size) {    	
    	wysiwygScrollPane.setPreferredSize(size);
    	rawScrollPane.setPreferredSize(size);
    }    

    /**
     * Установить резолвер имён.
     * @param action резолвер имён
     */
    public void setNamesResolver(NamesResolver action) {
    	// Installed on both editors, so names resolve in either mode.
    	ObjectFormatters.installNamesResolver(wysiwygEditor, action);
    	ObjectFormatters.installNamesResolver(rawEditor, action);
    }

    /**
     * Установить форматтер объектов.
     * @param action форматтер объектов
     */
    public void setObjectFormatter(ObjectFormatter action) {
    	ObjectFormatters.installObjectFormatter(wysiwygEditor, action);
    	ObjectFormatters.installObjectFormatter(rawEditor, action);
    }

    /**
     * Открыт ли диалог.
     * @return {@code true}, если открыт
     */
    public boolean isDialogOpened() {
    	// Only the active editor's helper is asked.
    	if (activeEditor == rawEditor) {
    		return rawHelper.isDialogOpened();
    	} else {
    		return wysiwygHelper.isDialogOpened();    		
    	}
    }
    
	@Override
	public boolean setParameter(String paramName, Object value) {
		// Dispatches by parameter name and casts the value to the type the matching setter takes,
		// so a value of the wrong type throws ClassCastException. Unknown names return false.
		if ("palette".equals(paramName)) {
    		setPalette((ColorPalette) value);
    		return true;
    	}
		if ("objectFilter".equals(paramName)) {
			setObjectFilter((Filter) value);
    		return true;
		}
		if ("namesResolver".equals(paramName)) {
			setNamesResolver((NamesResolver) value);
    		return true;
		}
		if ("objectFormatter".equals(paramName)) {
			setObjectFormatter((ObjectFormatter) value);
    		return true;
		}
		return false;
	}

	public void focusGained(FocusEvent e) {
		// Captures only when not already captured, so moving focus between the two editors does
		// not capture twice; the current objectFilter is used.
		if (!isGathererCaptured(callback)) {
			captureGathererInput(callback, objectFilter);
		}
	}

	public void focusLost(FocusEvent e) {
		if (isGathererCaptured(callback)) {
		}
	}
	
    public Filter getObjectFilter() {
		return objectFilter;
	}

	/**
	 * The filter is stored for later captures and passed to both helpers. If capture is already
	 * held, it is released and taken again, so the new filter applies at once instead of on the
	 * next focus.
	 */
	public void setObjectFilter(Filter objectFilter) {
		this.objectFilter = objectFilter;
		wysiwygHelper.setObjectFilter(objectFilter);
		rawHelper.setObjectFilter(objectFilter);
		if (isGathererCaptured(callback)) {
			releaseGathererCapture(callback);
			captureGathererInput(callback, objectFilter);
		}
	}
    
	/**
	 * Отцепляет помощников обоих редакторов.
	 */
	public void detach() {
		rawHelper.detach();
		wysiwygHelper.detach();
	}
    
    /**
     * Запуск тестовой формы с этим компонентом.
     * 
     * @param args аргументы
     * @throws Exception on error
     */
    public static void main(String[] args) throws Exception {
        // Test harness: the dependency chain, look and feel and resource bundles are set up before
        // the editor is created.
        DependencyChainFactory.setup(DependencyChain0.class);
        UiUtils.installLookAndFeel();
        ResourceHelper.loadBundles("resources/message_resources", "resources/cursors");

        RichTextEditor editor = new RichTextEditor();

        JFrame frame = new JFrame();
        frame.getContentPane().add(editor, BorderLayout.CENTER);

        frame.pack();
        frame.setSize(500, 500);
        frame.setVisible(true);
    }
    
    /**
     * Receives gatherer callbacks for this panel. Each call is routed to the editor that is active
     * at the moment of the call, not the one that was active when capture began.
     */
    private final class GathererCallback implements EditorListener {
		public void dispatchEvent(KeyEvent e) {
			activeEditor.dispatchEvent(e);
		}
	
		public void objectGathered(ICanvasObject object) {
			// The gathered object first goes through standard substitution. Only the uid of the
			// result is inserted as a reference, through the active editor's helper.
			ICanvasObject substituted = ModelHelpers.standartSubstitution(object);
			if (activeEditor == wysiwygEditor) {
				wysiwygHelper.insertReference(substituted.getUid());
			} else {
				rawHelper.insertReference(substituted.getUid());
			}
		}
	
		public void objectMissed() {
		}
	
		public void focusCaptured() {
		}
	
		public void focusReleased() {
		}
	}

}
