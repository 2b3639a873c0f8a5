/*
 * Login form with two text fields and Back and Enter buttons. Enter opens SyncFrame with the code
 * and PIN only when both are numeric, and otherwise shows a message. Back reopens HomeFrame, whose
 * constructor disposes this frame.
 */
package view;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JTextField;

public class LoginFrame extends BaseFrame {

    public JTextField loginCodeField;
    public JTextField pinField;
    public JButton enterButton;
    public JButton backButton;

    public LoginFrame() {
        super("Login");
    }

    @Override
    protected void buildContent() {
        loginCodeField = createTextField();
        pinField = createTextField();
        backButton = createButton("Voltar");
        // Overrides the 120-pixel width set by createButton.
        backButton.setPreferredSize(new Dimension(50, 35));
        enterButton = createButton("Entrar");
        enterButton.setPreferredSize(new Dimension(50, 35));

        // Applies to the labels and fields below, since the constraints object is shared.
        getConstraints().anchor = GridBagConstraints.WEST;

        // The labels take rows 0 and 1 of column 0, and each field is placed beside its label in
        // column 1.
        addLabelRow("Código de Login: ");
        addComponent(loginCodeField, 1, 0);
        addLabelRow("PIN: ");
        addComponent(pinField, 1, 1);

        // From here on the shared constraints stretch the buttons across their cells and add a
        // 25-pixel gap above the button row.
        getConstraints().fill = GridBagConstraints.HORIZONTAL;
        getConstraints().anchor = GridBagConstraints.PAGE_END;
        getConstraints().insets = new Insets(25, 5, 0, 5);

        addComponent(backButton, 0, 2);
        addComponent(enterButton, 1, 2);

        enterButton.addActionListener(event -> {
            String loginCode = loginCodeField.getText().trim();
            String pin = pinField.getText().trim();
            // Both trimmed values must be one or more digits: "0123" passes, while "12a" or an
            // empty field shows the message instead.
            if (loginCode.matches("[0-9]+") && pin.matches("[0-9]+")) {
                new SyncFrame(loginCode, pin);
                return;
            }
            showInfo("Código de Login ou PIN inválido.");
        });

        backButton.addActionListener(event -> new HomeFrame());

    }

}
