// Example client: connects through DriverManager, runs one SQL statement and prints each row's columns.
// Arguments: JDBC URL, user, password, SQL statement.
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class Query {

    public static void main(String[] args) throws Exception {
        try(Connection c = DriverManager.getConnection(args[0], args[1], args[2]);
                Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(args[3])){
            int columns = rs.getMetaData().getColumnCount();
            while(rs.next()){
                StringBuilder row = new StringBuilder();
                for(int i = 1; i <= columns; i++){
                    row.append(i > 1 ? "\t" : "").append(rs.getString(i));
                }
                System.out.println(row);
            }
        }
    }
}
