/*
 * Base for interactive tools that own a selectable command. When the tool's command is routed to
 * it, the tool resets, becomes the dispatcher's user-action listener and marks the triggering
 * command selected. Input handlers are empty defaults for subclasses, except two: Escape cancels
 * the current construction, and leaving the canvas notifies it.
 */
package controller;

import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.valtenix.command.ActionCommand;

import action.SelectableAction;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.UserActionListener;

/**
 * Базовый интерактивный инструмент, реагирующий на события мыши и клавиатуры.
 */
public abstract class AbstractCommandTool extends AbstractTool implements UserActionListener {

    /**
     * выбранная команда инструмента
     */
    protected SelectableAction selectedCommand;

    public AbstractCommandTool(String typeID) {
        super(typeID);
    }

    /**
     * Регистрация действия инструмента как выбираемого
     */
    @Override
    protected void register() {
        // Registers a selectable action in place of the plain one AbstractTool would register, and
        // keeps it as the initial selected command.
        selectedCommand = SelectableAction.create(getActionDispatcher(), getTypeID());
    }

    /**
     * Управление состоянием выбранной команды
     */
    protected void selectCommand(ActionCommand causedBy) {
        // A SelectableAction that caused the event becomes the selected command, after the
        // previous one is deselected. Any other cause, or null, keeps the current command and just
        // reselects it.
        if (causedBy != null && causedBy instanceof SelectableAction) {
            if (selectedCommand != null && selectedCommand.isSelected()) {
                selectedCommand.setSelected(false);
            }
            selectedCommand = (SelectableAction) causedBy;
        }
        if (selectedCommand != null) {
            selectedCommand.setSelected(true);
        }
    }

    protected void deselectCommand() {
        if (selectedCommand != null) {
            selectedCommand.setSelected(false);
        }
    }

    /**
     * Делает инструмент текущим слушателем действий пользователя и выбирает команду
     */
    public void handleControllerEvent(ActionControllerEvent event) {
        // Reset comes first so the tool starts clean before it receives user input as the
        // listener.
        resetState();
        getActionDispatcher().setUserActionListener(this);
        selectCommand(event.getActionCommand());
    }



    @Override
    public void handleAction(ActionControllerEvent event) {
        handleControllerEvent(event);
    }

    /**
     * Brings the tool back to its start state each time its command runs.
     */
    public void resetState() {
    }

    // обработчики событий пользователя

    public void mousePressed(MouseEvent e) {

    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {

    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
        getViewCanvas().onMouseExited();
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            cancelConstruction();
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
    }

    /**
     * Dispatcher-facing focus callbacks are forwarded to the overridable focusGained and
     * focusLost.
     */
    public void onFocusGained(FocusEvent e) {
        focusGained(e);
    }

    public void onFocusLost(FocusEvent e) {
        focusLost(e);
    }


    /**
     * Отмена текущего построения
     */
    public void cancelConstruction() {
        getActionDispatcher().constructionCanceled();
    }

    // отмена построения и снятие выбора команды
    public void reset2() {
        // Cancels through the dispatcher before clearing the command's selected state.
        cancelConstruction();
        deselectCommand();
    }

    public String toString() {
        return this.getClass().getName();
    }

}
