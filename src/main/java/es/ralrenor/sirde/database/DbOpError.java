package es.ralrenor.sirde.database;

/**
 * Esta clase se usa para notificar los resultados de las operaciones pendientes en la BD
 */
public class DbOpError {
	public int code;
	public String message;
	public String detail;
	
	public DbOpError()
	{
		code = 0; //Si 0 entonces esta ok
		message="OK";
		detail = "";
		
	}
	
	/**
	 * Any non-zero code counts as an error. The default constructor gives code 0.
	 */
	public boolean IsError()
	{
		return (code!=0);
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public String getDetail()
	{
		return detail;
	}
	
	public int getCode()
	{
		return code;
	}
}
