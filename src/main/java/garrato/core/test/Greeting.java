/*
 * Message payload for the hello-world calls; its single field carries the GarraToVal_NotNull
 * annotation.
 */
package garrato.core.test;

import garrato.core.annotations.GarraToVal_NotNull;

public class Greeting
{
    @GarraToVal_NotNull
    private String message;

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
