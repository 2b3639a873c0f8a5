package br.com.mibezo.core.commands;

/**
 * Commands control for printing document and cut the page.
 * Inherits from @{@link ControlCodeCommands} base.
 */
public class CutCommands extends ControlCodeCommands  {

    /**
     * Perform a cut of the current layout after a few line breaks.
     * @param mode - Cut model
     * @return sequential byte command
     */
    @Override
    public String cut(int mode) {
        return lineSpacing(90) +
            newLines(3) +
            "\u001Bm"  ;
    }
}
