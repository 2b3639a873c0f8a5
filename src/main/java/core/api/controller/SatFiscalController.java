/*
 * Relays SAT commands. store activates, update executes a parsed command and destroy cancels. Each
 * parses a TerminalCommand from the body and answers 400 on a parse error or an invalid command. A
 * null result from SatClient answers 409, and a result answers 201.
 */
package core.api.controller;

import app.system.FormatUtils;
import com.google.gson.JsonObject;
import core.connection.Connection;
import core.request.TerminalCommand;
import core.fiscal.SatClient;
import core.messaging.Response;
import exceptions.ApiException;
import exceptions.ApplicationCheckException;

import org.json.JSONObject;

public class SatFiscalController implements RestResource
{    
    @Override
    public Response store(Connection connection, JSONObject requestBody)
    {
        TerminalCommand command = new TerminalCommand();
        
        try
        {
            command = command.fromJson2(requestBody.toString());
            
            if (!command.isValid())
            {
                return new Response(400, "sat params invalid");
            }
        }
        
        catch (Exception exception)
        {
            exception.printStackTrace();
            
            return new Response(400, "broken content");
        }
        
        // Activation passes a null address to SatClient.
        JsonObject result = new SatClient().activate(null, command);
        
        if (result == null)
        {
            return new Response(409, "Houve um erro ao gerar o cupom fiscal.");
        }
        
        return new Response(201, result.toString());
    }
    
    @Override
    public Response update(Connection connection, JSONObject requestBody) throws Exception
    {
        TerminalCommand command = new TerminalCommand();
        
        try
        {
            command = command.fromJson2(requestBody.toString());
            
            // update also requires a parsed command, unlike activation and cancellation.
            if (!command.isValid() || FormatUtils.isNull(command.getParsedCommand()))
            {
                return new Response(400, "sat params invalid");
            }
        }
        
        catch (Exception exception)
        {
            exception.printStackTrace();
            
            return new Response(400, "broken content");
        }
        
        // Internal requests pass a null address and external ones pass the caller's IP. The
        // command is marked internal afterwards, so SatClient receives it flagged internal in both
        // cases.
        String address = command.isInternalRequest() ? null : connection.getSocket().getInetAddress().getHostAddress();
        command.setInternalRequest(true);
        
        JsonObject result;

        try
        {
            result = new SatClient().execute(address, command);
        }
        
        catch (Exception exception)
        {
            exception.printStackTrace();

            // An exception whose cause is an ApiException is rethrown as is. The check looks at
            // the cause, not the exception itself. Anything else becomes an
            // ApplicationCheckException with a generic text.
            if (exception.getCause() instanceof ApiException)
            {
                throw exception;
            }
            
            throw new ApplicationCheckException("error comunication SAT/MFE");
        }
        
        if (FormatUtils.isNull(result))
        {
            return new Response(409, "Houve um erro ao realizar operação.");
        }
        
        // The result is converted to an org.json JSONObject here. store and destroy send the
        // result as a plain string.
        return new Response(201, new JSONObject(result.toString()));
    }
    
    @Override
    public Response destroy(Connection connection, JSONObject requestBody)
    {
        TerminalCommand command = new TerminalCommand();
        
        try
        {
            command = command.fromJson2(requestBody.toString());
            
            if (!command.isValid())
            {
                return new Response(400, "sat params invalid");
            }
        }
        
        catch (Exception exception)
        {
            exception.printStackTrace();
            
            return new Response(400, "broken content");
        }
        
        // Cancellation also passes a null address.
        JsonObject result = new SatClient().cancel(null, command);
        
        if (result == null)
        {
            return new Response(409, "Houve um erro ao cancelar o cupom fiscal.");
        }
        
        return new Response(201, result.toString());
    }
}
