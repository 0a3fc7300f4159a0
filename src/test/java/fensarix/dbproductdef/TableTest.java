/*
 * Reads the example product definition from XML, round-trips the table list through Java
 * serialization in memory, and checks that a column type read back is the shared constant
 * instance.
 */
package fensarix.dbproductdef;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;

import org.junit.jupiter.api.Test;

class TableTest {

	@Test
	void aSerializedDefinitionKeepsTheSharedColumnTypes() throws Exception {
		Table.List tables;
		try (Reader in = new FileReader("example/full/proddefinition.xml")) {
			tables = Table.List.fromXMLStream(in);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(tables);
		}
		Table drug;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			drug = ((Table.List) in.readObject()).get("DRUG");
		}
		// assertSame checks identity, so a deserialized type that was merely equal to
		// SQLType.INTEGER, and not the same object, fails here.
		assertSame(SQLType.INTEGER, drug.getColumns().get("DRUG_ID").getType());
	}
}
