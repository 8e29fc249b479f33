<?xml version="1.0" encoding="UTF-8"?>
<!-- Default transform of IdentityInsightPublish (CF.II.SYS.Transform names a file that replaces it): one published
     object (its XML as CFXmlObject writes it: Party, Account, ...) becomes one identity record for the Identity
     Insight queue, tagged with the data source code (parameter dsrc_code, setting CF.II.SYS.DataSource): the
     object's id and type, its names, addresses and identifications. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes" indent="no"/>
    <xsl:param name="dsrc_code"/>

    <xsl:template match="/*">
        <IdentityRecord dataSource="{$dsrc_code}" sourceRef="{*[local-name()='Id']}" objectType="{local-name()}">
            <xsl:if test="*[local-name()='IsIndividual']">
                <Individual><xsl:value-of select="*[local-name()='IsIndividual']"/></Individual>
            </xsl:if>
            <xsl:for-each select="*[local-name()='Names']/*[local-name()='Name']">
                <Name type="{*[local-name()='Type']}"><xsl:value-of select="*[local-name()='Text']"/></Name>
            </xsl:for-each>
            <xsl:for-each select="*[local-name()='Addresses']/*[local-name()='AddressReference']">
                <Address type="{*[local-name()='Type']}">
                    <xsl:for-each select="*[local-name()='Number' or local-name()='CareOf' or local-name()='Line1' or local-name()='Line2'
                            or local-name()='Line3' or local-name()='City' or local-name()='Code' or local-name()='County'
                            or local-name()='State' or local-name()='Country']">
                        <xsl:element name="{local-name()}"><xsl:value-of select="."/></xsl:element>
                    </xsl:for-each>
                </Address>
            </xsl:for-each>
            <xsl:for-each select="*[local-name()='Identifications']/*[local-name()='Identification']">
                <Identification type="{*[local-name()='Type']}"><xsl:value-of select="*[local-name()='ReferenceNumber']"/></Identification>
            </xsl:for-each>
        </IdentityRecord>
    </xsl:template>
</xsl:stylesheet>
