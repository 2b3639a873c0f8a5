package br.com.mibezo.core.commands;

public class ExtendedControlCodeCommands extends ControlCodeCommands {

    @Override
    public String cut(int lines) {
        return lineSpacing(90) + newLines(4) + "\u001DV" + "\u0001";
    }

}
