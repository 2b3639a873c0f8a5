package core.api.controller;

import exceptions.NotSupportedException;

/**
 * Acesso remoto à máquina do servidor. Nada no código mostra qual ferramenta a rota abre,
 * por isso a rota existe e responde "não suportada".
 */
public class RemoteAccessController extends BaseController {

    @Override
    public void store() throws Exception {
        throw new NotSupportedException();
    }
}
