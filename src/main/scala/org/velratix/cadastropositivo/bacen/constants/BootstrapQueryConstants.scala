/*
 * Holds the Oracle statements that set up a load-control table and two code lookup tables for
 * guarantees and modalities: sequences, tables, primary keys, synonyms, grants, dictionary
 * comments and seed rows. Each statement is built with the schema name from QueryConstants.SCHEMA.
 * Single statements are Strings, and groups are Lists whose elements are each one complete
 * statement with no terminating semicolon. Nothing here opens a connection. The caller runs the
 * statements and must respect their dependencies: the sequence before the control table whose
 * default reads it, and each table before its key, synonym, grants, comments and inserts.
 */
package org.velratix.cadastropositivo.bacen.constants

/**
 * Every member is a val, so all of them are built once, in declaration order, the first time any
 * member is read. QueryConstants.SCHEMA is copied into each string at that moment, and a later
 * change to it is not seen here.
 */
object BootstrapQueryConstants {

  /**
   * Sequence behind the default of CTL_SCR.IDF_CTL_SCR. It must exist before
   * CREATE_TABLE_ORACLE_CTRL runs, because Oracle resolves the NEXTVAL reference when the table is
   * created. NOCACHE hands out values one at a time instead of from a preallocated block, and
   * ORDER issues them in request order, so identifiers follow insert order.
   */
  val CREATE_SQ_ORACLE_CTRL: String =
    // The s prefix interpolates nothing here because the text has no dollar sign. The literal
    // {schema} token survives, and replace swaps every occurrence for the schema name. stripMargin
    // drops everything up to each leading bar but keeps the newline after the opening quotes,
    // which Oracle treats as whitespace. With a schema named ABC, the statement reads CREATE
    // SEQUENCE ABC.SQ_CTL_SCR.
    s"""
      |CREATE SEQUENCE {schema}.SQ_CTL_SCR
      |START WITH 1
      |    NOCACHE
      |    ORDER""".stripMargin.replace("{schema}", QueryConstants.SCHEMA)

  /**
   * Control table with one row per recorded load; IDF_CTL_SCR and DAT_INC are filled by their
   * defaults when an insert omits them. Column widths fix the text formats: MES_BAS in VARCHAR2(7)
   * fits a month such as 2022-06, and DAT_RSS in VARCHAR2(8) fits a compact date such as 20220901.
   * Oracle rejects longer values. No primary key or unique constraint is declared, so nothing
   * stops the same load from being recorded twice.
   */
  val CREATE_TABLE_ORACLE_CTRL: String =
    // The {schema} token appears both in the table name and in the sequence reference, and replace
    // rewrites both, so the default always points at the sequence in the same schema as the table.
    s"""
      |CREATE TABLE {schema}.CTL_SCR (
      |  IDF_CTL_SCR NUMBER(11) DEFAULT {schema}.SQ_CTL_SCR.NEXTVAL NOT NULL,
      |  MES_BAS     VARCHAR2(7) NOT NULL,
      |  DAT_ATL_BAS DATE NOT NULL,
      |  NUM_RSS     NUMBER NOT NULL,
      |  DAT_RSS     VARCHAR2(8) NOT NULL,
      |  DAT_INC     DATE DEFAULT SYSDATE
      |)""".stripMargin.replace("{schema}", QueryConstants.SCHEMA)

  /**
   * The synonym lets USRSCRBACEN name the table as CTL_SCR without a schema prefix, and CREATE OR
   * REPLACE lets a rerun succeed. R_SCRBACEN_ALL receives all four DML rights, while each narrower
   * role receives only the right in its name. These statements need the table to exist first,
   * since granting on a missing object raises an error.
   */
  val GRANT_ORACLE_CTRL: List[String] = List(
    s"CREATE OR REPLACE SYNONYM USRSCRBACEN.CTL_SCR FOR ${QueryConstants.SCHEMA}.CTL_SCR",
    s"GRANT SELECT ON ${QueryConstants.SCHEMA}.CTL_SCR TO R_SCRBACEN_ALL, R_SCRBACEN_SELECT",
    s"GRANT INSERT ON ${QueryConstants.SCHEMA}.CTL_SCR TO R_SCRBACEN_ALL, R_SCRBACEN_INSERT",
    s"GRANT UPDATE ON ${QueryConstants.SCHEMA}.CTL_SCR TO R_SCRBACEN_ALL, R_SCRBACEN_UPDATE",
    s"GRANT DELETE ON ${QueryConstants.SCHEMA}.CTL_SCR TO R_SCRBACEN_ALL, R_SCRBACEN_DELETE"
  )

  /**
   * Dictionary comments, one statement per element. The raw line breaks inside each quoted literal
   * are kept, so the stored comment spans several lines, and some entries end with a newline
   * before the closing quote. Any single quote added to this text would end the SQL literal early
   * and must be doubled.
   */
  val COMMENT_ORACLE_CTRL: List[String] = List(
    s"""COMMENT ON TABLE ${QueryConstants.SCHEMA}.CTL_SCR IS 'MNEMONICO:CONTROLE SCR
DESCRIÇÃO:GUARDA OS DADOS REFERENTE AS CARGAS DO BIGDATA PARA O ORACLE DOS DADOS SCR DO BACEN'""",
    s"""COMMENT ON COLUMN ${QueryConstants.SCHEMA}.CTL_SCR.IDF_CTL_SCR IS
    'MNEMONICO:IDENTIFICADOR CONTROLE SCR
DESCRIÇÃO:IDENTIFICADOR ÚNICO DA LINHA AUTO INCREMENTAVEL
ORIGEM: SYSTEM
EXEMPLO: 1'""",
    s"""COMMENT ON COLUMN ${QueryConstants.SCHEMA}.CTL_SCR.MES_BAS IS
    'MNEMONICO:MES  BASE
DESCRIÇÃO:MÊS BASE QUE É UTILIZADO COMO BASE PARA CALCULAR AS COLUNAS DE VALORES E QUANTIDADES.
ORIGEM: HDFS
EXEMPLO: 2022-06
'""",
    s"""COMMENT ON COLUMN ${QueryConstants.SCHEMA}.CTL_SCR.DAT_ATL_BAS IS
    'MNEMONICO:DATA ATUALIZAÇÃO BASE
DESCRIÇÃO:DATA EXATA DE REFERÊNCIA DA REMESSA
ORIGEM: HDFS
EXEMPLO: 2022-09-01'""",
    s"""COMMENT ON COLUMN ${QueryConstants.SCHEMA}.CTL_SCR.NUM_RSS IS
    'MNEMONICO:NUMERO REMESSA
DESCRIÇÃO:NUMERO DA REMESSA QUE REFERENTE AO DADO
ORIGEM: HDFS
EXEMPLO: 1'""",
    s"""COMMENT ON COLUMN ${QueryConstants.SCHEMA}.CTL_SCR.DAT_RSS IS
    'MNEMONICO:DATA REMESSA
DESCRIÇÃO:DATA DA REMESSA REFERENTE AO DADO
ORIGEM: HDFS
EXEMPLO: 20220901
'""",
    s"""COMMENT ON COLUMN ${QueryConstants.SCHEMA}.CTL_SCR.DAT_INC IS
    'MNEMONICO:DATA INCLUSÃO
DESCRIÇÃO:DATA DE QUANDO O DADO FOI INCLUÍDO NO ORACLE
ORIGEM: HDFS
EXEMPLO: 2022-09-01 11:09:05'"""
  )

  /**
   * Lookup table for guarantee types, keyed by the numeric code in ID_TIP_GAR. Both text columns
   * allow 1000 characters. The longest sub-description seeded below, code 1202, quotes a
   * regulatory clause several hundred characters long and stays within that limit.
   */
  val CREATE_TABLE_TIP_GAR: String =
    // No key is declared in this statement; uniqueness comes only from PK_TIP_GAR. If rows are
    // inserted before that constraint is added, a duplicate code makes the ALTER fail.
    s"""
      |CREATE TABLE {schema}.SCR_TIP_GAR (
      |  ID_TIP_GAR NUMBER(11) NOT NULL,
      |  DES_GAR     VARCHAR2(1000) NOT NULL,
      |  DES_SUB_GAR VARCHAR2(1000) NOT NULL
      |)""".stripMargin.replace("{schema}", QueryConstants.SCHEMA)

  /**
   * Adds the primary key through a unique index that is named and created in the same statement,
   * placing the index in the table's schema. Once it exists, any insert of a code already present
   * fails with a unique constraint violation. Running INSERT_SCR_TIP_GAR again against a filled
   * table therefore fails on its first row.
   */
  val PK_TIP_GAR: String =
    s"""
      |ALTER TABLE {schema}.SCR_TIP_GAR ADD CONSTRAINT PK_SCR_TIP_GAR PRIMARY KEY ( ID_TIP_GAR )
      |USING INDEX (
      |    CREATE UNIQUE INDEX {schema}.IX01_SCR_TIP_GAR_ID_TIP_GAR ON
      |    {schema}.SCR_TIP_GAR (
      |        ID_TIP_GAR
      |    ASC )
      |)""".stripMargin.replace("{schema}", QueryConstants.SCHEMA)

  /**
   * Same synonym and role pattern as GRANT_ORACLE_CTRL, applied to SCR_TIP_GAR. Adding a new role
   * means adding it to each GRANT line, since each line names its roles explicitly.
   */
  val GRANT_TIP_GAR: List[String] = List(
    s"CREATE OR REPLACE SYNONYM USRSCRBACEN.SCR_TIP_GAR FOR ${QueryConstants.SCHEMA}.SCR_TIP_GAR",
    s"GRANT SELECT ON ${QueryConstants.SCHEMA}.SCR_TIP_GAR TO R_SCRBACEN_ALL, R_SCRBACEN_SELECT",
    s"GRANT INSERT ON ${QueryConstants.SCHEMA}.SCR_TIP_GAR TO R_SCRBACEN_ALL, R_SCRBACEN_INSERT",
    s"GRANT UPDATE ON ${QueryConstants.SCHEMA}.SCR_TIP_GAR TO R_SCRBACEN_ALL, R_SCRBACEN_UPDATE",
    s"GRANT DELETE ON ${QueryConstants.SCHEMA}.SCR_TIP_GAR TO R_SCRBACEN_ALL, R_SCRBACEN_DELETE"
  )

  /**
   * The column example 0101 is text inside a comment, but ID_TIP_GAR is a NUMBER, so leading zeros
   * are not kept. That code is stored and inserted as 101, the form INSERT_SCR_TIP_GAR uses.
   */
  val COMMENT_TIP_GAR: List[String] = List(
    s"""COMMENT ON TABLE ${QueryConstants.SCHEMA}.SCR_TIP_GAR IS 'MNEMONICO:SCR TIPO GARANTIA
DESCRIÇÃO:TABELA COM AS DESCRIÇÕES DOS TIPOS GARANTIA DAS OPERAÇÕES DESCRITAS NO SCR DO BACEN'""",
    s"""COMMENT ON COLUMN ${QueryConstants.SCHEMA}.SCR_TIP_GAR.ID_TIP_GAR IS
    'MNEMONICO:IDENTIFICADOR TIPO GARANTIA
DESCRIÇÃO:CÓDIGO DE IDENTIFICAÇÃO DA GARANTIA
ORIGEM: HDFS
EXEMPLO: 0101'""",
    s"""COMMENT ON COLUMN ${QueryConstants.SCHEMA}.SCR_TIP_GAR.DES_GAR IS
    'MNEMONICO:DESCRIÇÃO GARANTIA
DESCRIÇÃO:DESCRIÇÃO DA GARANTIA
ORIGEM: HDFS
EXEMPLO: GARANTIA FIDEJUSSÓRIA
'""",
    s"""COMMENT ON COLUMN ${QueryConstants.SCHEMA}.SCR_TIP_GAR.DES_SUB_GAR IS
    'MNEMONICO:DESCRIÇÃO SUB GARANTIA
DESCRIÇÃO:DESCRIÇÃO DA GARANTIA
ORIGEM: HDFS
EXEMPLO: PESSOA JURÍDICA NO EXTERIOR
'"""
  )

  /**
   * Shared prefix ending in VALUES and a space; each element of INSERT_SCR_TIP_GAR appends one
   * parenthesized row to it. It must stay declared above that list. Object vals initialize in
   * order, so a list declared first would read this val while it is still null and build
   * statements beginning with the text null. The lower-case column names work because Oracle folds
   * unquoted identifiers to upper case.
   */
  val INSERT_TIP_GAR: String =
    s"INSERT INTO {schema}.SCR_TIP_GAR (id_tip_gar, des_gar, des_sub_gar) VALUES "
      .replace("{schema}", QueryConstants.SCHEMA)

  /**
   * One single-row INSERT per element, so a failure stops only that row, depending on how the
   * caller handles errors. Rows in a group repeat the group text literally and differ by sub-type:
   * codes 201 through 210 and 299 all carry Caução. The escaped quotes in codes 209 and 1204
   * become literal double-quote characters in the stored text, because only single quotes delimit
   * Oracle string literals.
   */
  val INSERT_SCR_TIP_GAR: List[String] = List(
    INSERT_TIP_GAR + "(101, 'Cessão de direitos creditórios', 'duplicatas')",
    INSERT_TIP_GAR + "(102, 'Cessão de direitos creditórios', 'cheques')",
    INSERT_TIP_GAR + "(103, 'Cessão de direitos creditórios', 'fatura de cartão de crédito')",
    INSERT_TIP_GAR + "(104, 'Cessão de direitos creditórios', 'aplicações financeiras – renda fixa')",
    INSERT_TIP_GAR + "(105, 'Cessão de direitos creditórios', 'aplicações financeiras – renda variável')",
    INSERT_TIP_GAR + "(106, 'Cessão de direitos creditórios', 'ações e debêntures')",
    INSERT_TIP_GAR + "(107, 'Cessão de direitos creditórios', 'tributos e receitas orçamentárias')",
    INSERT_TIP_GAR + "(108, 'Cessão de direitos creditórios', 'direitos sobre aluguéis')",
    INSERT_TIP_GAR + "(199, 'Cessão de direitos creditórios', 'notas promissórias e outros direitos de crédito')",
    INSERT_TIP_GAR + "(201, 'Caução', 'duplicatas')",
    INSERT_TIP_GAR + "(202, 'Caução', 'cheques')",
    INSERT_TIP_GAR + "(203, 'Caução', 'fatura de cartão de crédito')",
    INSERT_TIP_GAR + "(204, 'Caução', 'aplicações financeiras – renda fixa')",
    INSERT_TIP_GAR + "(205, 'Caução', 'aplicações financeiras – renda variável')",
    INSERT_TIP_GAR + "(206, 'Caução', 'ações e debêntures')",
    INSERT_TIP_GAR + "(207, 'Caução', 'tributos e receitas orçamentárias')",
    INSERT_TIP_GAR + "(208, 'Caução', 'direitos sobre aluguéis')",
    INSERT_TIP_GAR + "(209, 'Caução', '\"depósito de títulos emitidos pelas entidades de que trata o art. 23, incisos I e II, que atendam, cumulativamente, aos seguintes requisitos: (artigo 39, inciso III, alíneas a, b, c e d da Circular nº 3.644 de 2013, com nova redação dada pelo artigo 1º da Circular nº 3.714 de 2014)\"')",
    INSERT_TIP_GAR + "(210, 'Caução', 'depósitos à vista, depósitos a prazo, depósitos de poupança, em ouro ou em títulos públicos federais de que trata o art. 36, § 3º, inciso V - artigo 37, inciso VIII da Circular nº 3.644 de 2013')",
    INSERT_TIP_GAR + "(299, 'Caução', 'notas promissórias e outros direitos de crédito')",
    INSERT_TIP_GAR + "(321, 'Penhor', 'produtos agropecuários - com warrant')",
    INSERT_TIP_GAR + "(322, 'Penhor', 'produtos agropecuários - sem warrant')",
    INSERT_TIP_GAR + "(323, 'Penhor', 'equipamentos')",
    INSERT_TIP_GAR + "(324, 'Penhor', 'veículos')",
    INSERT_TIP_GAR + "(325, 'Penhor', 'imóveis')",
    INSERT_TIP_GAR + "(350, 'Penhor', 'civil')",
    INSERT_TIP_GAR + "(399, 'Penhor', 'outros')",
    INSERT_TIP_GAR + "(423, 'Alienação Fiduciária', 'equipamentos')",
    INSERT_TIP_GAR + "(424, 'Alienação Fiduciária', 'veículos')",
    INSERT_TIP_GAR + "(426, 'Alienação Fiduciária', 'imóveis residenciais')",
    INSERT_TIP_GAR + "(427, 'Alienação Fiduciária', 'outros imóveis')",
    INSERT_TIP_GAR + "(428, 'Alienação Fiduciária', 'Bens e direitos integrantes de patrimônio de afetação')",
    INSERT_TIP_GAR + "(499, 'Alienação Fiduciária', 'outros')",
    INSERT_TIP_GAR + "(562, 'Hipoteca', 'outros graus')",
    INSERT_TIP_GAR + "(563, 'Hipoteca', 'primeiro grau – imóveis residenciais')",
    INSERT_TIP_GAR + "(564, 'Hipoteca', 'primeiro grau – outros tipos de imóveis')",
    INSERT_TIP_GAR + "(565, 'Hipoteca', 'Primeiro Grau - bens e direitos integrantes de patrimônio de afetação')",
    INSERT_TIP_GAR + "(671, 'Operações garantidas pelo governo', 'federal')",
    INSERT_TIP_GAR + "(672, 'Operações garantidas pelo governo', 'estadual ou distrital')",
    INSERT_TIP_GAR + "(673, 'Operações garantidas pelo governo', 'municipal')",
    INSERT_TIP_GAR + "(674, 'Operações garantidas pelo governo', 'garantia prestada pelo Tesouro Nacional ou pelo Banco Central do Brasil - artigo 37, inciso II da Circular nº 3.644, de 2013')",
    INSERT_TIP_GAR + "(799, 'Outras garantias não fidejussórias', 'outras')",
    INSERT_TIP_GAR + "(881, 'Seguros e assemelhados', 'seguro rural')",
    INSERT_TIP_GAR + "(882, 'Seguros e assemelhados', 'Proagro')",
    INSERT_TIP_GAR + "(883, 'Seguros e assemelhados', 'SBCE - Sociedade Brasileira de Crédito à Exportação')",
    INSERT_TIP_GAR + "(884, 'Seguros e assemelhados', 'FCVS - Fundo de Compensação de Variações Salariais')",
    INSERT_TIP_GAR + "(885, 'Seguros e assemelhados', 'apólices de crédito a exportação')",
    INSERT_TIP_GAR + "(886, 'Seguros e assemelhados', 'fundo garantidor / de aval')",
    INSERT_TIP_GAR + "(887, 'Seguros e assemelhados', 'CCR - Convênio de Créditos Recíprocos')",
    INSERT_TIP_GAR + "(888, 'Seguros e assemelhados', 'FGPC - Fundo de Garantia p/ a Promoção da Competit.')",
    INSERT_TIP_GAR + "(889, 'Seguros e assemelhados', 'FGTS - Fundo de Garantia do Tempo de Serviço')",
    INSERT_TIP_GAR + "(890, 'Seguros e assemelhados', 'FGI - Fundo Garantidor para Investimentos')",
    INSERT_TIP_GAR + "(899, 'Seguros e assemelhados', 'outros seguros e assemelhados')",
    INSERT_TIP_GAR + "(901, 'Garantia fidejussória', 'pessoa física')",
    INSERT_TIP_GAR + "(902, 'Garantia fidejussória', 'pessoa jurídica')",
    INSERT_TIP_GAR + "(903, 'Garantia fidejussória', 'pessoa física no exterior')",
    INSERT_TIP_GAR + "(904, 'Garantia fidejussória', 'pessoa jurídica no exterior')",
    INSERT_TIP_GAR + "(909, 'Cessão de direitos creditórios', 'duplicatas')",
    INSERT_TIP_GAR + "(999, 'Cessão de direitos creditórios', 'cheques')",
    INSERT_TIP_GAR + "(1001, 'Bens arrendados', 'Veículos automotores')",
    INSERT_TIP_GAR + "(1002, 'Bens arrendados', 'Outros bens')",
    INSERT_TIP_GAR + "(1101, 'Garantias internacionais', 'Mitigadoras')",
    INSERT_TIP_GAR + "(1102, 'Garantias internacionais', 'Não Mitigadoras')",
    INSERT_TIP_GAR + "(1201, 'Operações garantidas por outras entidades', 'Entidades Multilaterais de Desenvolvimento (EMD) - artigo 37, inciso III da Circular nº 3.644 de 2013')",
    INSERT_TIP_GAR + "(1202, 'Operações garantidas por outras entidades', 'garantia prestada por fundos ou quaisquer outros mecanismos de cobertura do risco de crédito instituídos pela Constituição Federal ou lei federal, por lei do Distrito Federal, estadual ou municipal, ou criados por organismos oficiais ou privados, desde que os recursos garantidores das operações estejam disponíveis ou aplicados em ativos de liquidez imediata e segregados em montante equivalente ao das garantias prestadas pelos referidos fundos ou mecanismos, de modo a cobrir, de imediato, eventual inadimplência por parte do respectivo tomador - artigo 37, inciso V da Circular nº 3.644 de 2013')",
    INSERT_TIP_GAR + "(1203, 'Operações garantidas por outras entidades', 'garantia prestada pelo FGPC, criado pela Lei nº 9.531, de 10 de dezembro de 1997, a operações de financiamento realizadas por instituições financeiras, inclusive pelo BNDES, com recursos próprios e da Finame - artigo 37, inciso VI da Circular nº 3.644 de 2013')",
    INSERT_TIP_GAR + "(1204, 'Operações garantidas por outras entidades', '\"garantia prestada por fundos com as seguintes características, cumulativamente: (artigo 39, inciso II da Circular nº 3.644 de 2013)')"
  )

  /**
   * Lookup table for operation modalities. Its text columns are narrower than those of
   * SCR_TIP_GAR: 100 for the group and 255 for the sub-description. The longest seeded
   * sub-description, code 210, is about a hundred characters.
   */
  val CREATE_TABLE_TIP_MDL: String =
    // A new row whose group text exceeds 100 or whose sub-description exceeds 255 is rejected by
    // Oracle as too large for the column. Under byte length semantics, accented letters and the
    // dashes used in these descriptions may count as more than one unit each.
    s"""
      |CREATE TABLE {schema}.SCR_TIP_MDL (
      |  ID_TIP_MDL  NUMBER(11) NOT NULL,
      |  DES_MDL     VARCHAR2(100) NOT NULL,
      |  DES_SUB_MDL VARCHAR2(255) NOT NULL
      |)""".stripMargin.replace("{schema}", QueryConstants.SCHEMA)

  /**
   * Same key-through-named-index pattern as PK_TIP_GAR. The index name IX01_SCR_TIP_MDL_ID_TIP_DML
   * must not already exist in the schema, or the ALTER fails and no key is created.
   */
  val PK_TIP_MDL: String =
    s"""
      |ALTER TABLE {schema}.SCR_TIP_MDL ADD CONSTRAINT PK_SCR_TIP_MDL PRIMARY KEY ( ID_TIP_MDL )
      |USING INDEX (
      |    CREATE UNIQUE INDEX {schema}.IX01_SCR_TIP_MDL_ID_TIP_DML ON
      |    {schema}.SCR_TIP_MDL (
      |        ID_TIP_MDL
      |    ASC )
      |)""".stripMargin.replace("{schema}", QueryConstants.SCHEMA)

  /**
   * These statements sit before the inserts in this object, but declaration order here sets only
   * initialization order, not the order in which the caller runs them.
   */
  val GRANT_TIP_MDL: List[String] = List(
    s"CREATE OR REPLACE SYNONYM USRSCRBACEN.SCR_TIP_MDL FOR ${QueryConstants.SCHEMA}.SCR_TIP_MDL",
    s"GRANT SELECT ON ${QueryConstants.SCHEMA}.SCR_TIP_MDL TO R_SCRBACEN_ALL, R_SCRBACEN_SELECT",
    s"GRANT INSERT ON ${QueryConstants.SCHEMA}.SCR_TIP_MDL TO R_SCRBACEN_ALL, R_SCRBACEN_INSERT",
    s"GRANT UPDATE ON ${QueryConstants.SCHEMA}.SCR_TIP_MDL TO R_SCRBACEN_ALL, R_SCRBACEN_UPDATE",
    s"GRANT DELETE ON ${QueryConstants.SCHEMA}.SCR_TIP_MDL TO R_SCRBACEN_ALL, R_SCRBACEN_DELETE"
  )

  /**
   * Prefix for INSERT_SCR_TIP_MDL. It stays above that list for the same initialization-order
   * reason as INSERT_TIP_GAR.
   */
  val INSERT_TIP_MDL: String =
    s"INSERT INTO {schema}.SCR_TIP_MDL (id_tip_mdl, des_mdl, des_sub_mdl) VALUES "
      .replace("{schema}", QueryConstants.SCHEMA)

  /**
   * Seed rows for modality codes, one INSERT each. The same sub-description can appear under
   * several groups: financiamento de projeto appears under codes 290, 490, 590, 690 and more. Only
   * the numeric code identifies a row, and the key accepts this because it covers ID_TIP_MDL
   * alone. Group text is repeated in every row of its group, so editing a group name means editing
   * each of its rows.
   */
  val INSERT_SCR_TIP_MDL: List[String] = List(
    INSERT_TIP_MDL + "(101, 'Adiantamentos a depositantes', 'adiantamentos a depositantes')",
    INSERT_TIP_MDL + "(201, 'Empréstimos', 'cheque especial e conta garantida')",
    INSERT_TIP_MDL + "(202, 'Empréstimos', 'crédito pessoal - com consignação em folha de pagam.')",
    INSERT_TIP_MDL + "(203, 'Empréstimos', 'crédito pessoal - sem consignação em folha de pagam.')",
    INSERT_TIP_MDL + "(204, 'Empréstimos', 'crédito rotativo vinculado a cartão de crédito')",
    INSERT_TIP_MDL + "(205, 'Empréstimos', 'capital de giro com prazo de vencimento inferior a 30 d')",
    INSERT_TIP_MDL + "(206, 'Empréstimos', 'capital de giro com prazo vencim. igual ou superior 30 d')",
    INSERT_TIP_MDL + "(207, 'Empréstimos', 'vendor')",
    INSERT_TIP_MDL + "(208, 'Empréstimos', 'compror')",
    INSERT_TIP_MDL + "(209, 'Empréstimos', 'ARO - adiantamento de receitas orçamentárias')",
    INSERT_TIP_MDL + "(210, 'Empréstimos', 'cartão de crédito – compra, fatura parcelada ou saque financiado pela instituição emitente do cartão')",
    INSERT_TIP_MDL + "(211, 'Empréstimos', 'home equity')",
    INSERT_TIP_MDL + "(212, 'Empréstimos', 'microcrédito')",
    INSERT_TIP_MDL + "(213, 'Empréstimos', 'cheque especial')",
    INSERT_TIP_MDL + "(214, 'Empréstimos', 'conta garantida')",
    INSERT_TIP_MDL + "(215, 'Empréstimos', 'capital de giro com prazo de vencimento até 365 d')",
    INSERT_TIP_MDL + "(216, 'Empréstimos', 'capital de giro com prazo vencimento superior 365 d')",
    INSERT_TIP_MDL + "(217, 'Empréstimos', 'capital de giro com teto rotativo')",
    INSERT_TIP_MDL + "(218, 'Empréstimos', 'cartão de crédito - não migrado')",
    INSERT_TIP_MDL + "(250, 'Empréstimos', 'recebíveis adquiridos')",
    INSERT_TIP_MDL + "(290, 'Empréstimos', 'financiamento de projeto')",
    INSERT_TIP_MDL + "(299, 'Empréstimos', 'outros empréstimos')",
    INSERT_TIP_MDL + "(301, 'Títulos descontados Direitos creditórios descontados', 'desconto de duplicatas')",
    INSERT_TIP_MDL + "(302, 'Títulos descontados Direitos creditórios descontados', 'desconto de cheques')",
    INSERT_TIP_MDL + "(303, 'Títulos descontados Direitos creditórios descontados', 'antecipação de fatura de cartão de crédito')",
    INSERT_TIP_MDL + "(398, 'Títulos descontados Direitos creditórios descontados', 'outros direitos creditórios descontados')",
    INSERT_TIP_MDL + "(399, 'Títulos descontados Direitos creditórios descontados', 'outros títulos descontados')",
    INSERT_TIP_MDL + "(401, 'Financiamentos', 'aquisição de bens – veículos automotores')",
    INSERT_TIP_MDL + "(402, 'Financiamentos', 'aquisição de bens – outros bens')",
    INSERT_TIP_MDL + "(403, 'Financiamentos', 'microcrédito')",
    INSERT_TIP_MDL + "(404, 'Financiamentos', 'vendor')",
    INSERT_TIP_MDL + "(405, 'Financiamentos', 'compror')",
    INSERT_TIP_MDL + "(406, 'Financiamentos', 'cartão de crédito – compra ou fatura parcelada pela instituição financeira emitente do cartão')",
    INSERT_TIP_MDL + "(407, 'Financiamentos', 'aquisição de bens – veículos automotores acima de 2 toneladas')",
    INSERT_TIP_MDL + "(440, 'Financiamentos', 'financiamentos agroindustriais')",
    INSERT_TIP_MDL + "(450, 'Financiamentos', 'recebíveis adquiridos')",
    INSERT_TIP_MDL + "(490, 'Financiamentos', 'financiamento de projeto')",
    INSERT_TIP_MDL + "(499, 'Financiamentos', 'outros financiamentos')",
    INSERT_TIP_MDL + "(501, 'Financiamentos à exportação', 'financiamento à exportação')",
    INSERT_TIP_MDL + "(502, 'Financiamentos à exportação', 'adiantamento sobre contratos de câmbio')",
    INSERT_TIP_MDL + "(503, 'Financiamentos à exportação', 'adiantamento sobre cambiais entregues')",
    INSERT_TIP_MDL + "(504, 'Financiamentos à exportação', 'créd decorrentes de contratos de exportação-export note')",
    INSERT_TIP_MDL + "(590, 'Financiamentos à exportação', 'financiamento de projeto')",
    INSERT_TIP_MDL + "(599, 'Financiamentos à exportação', 'outros financiamentos à exportação')",
    INSERT_TIP_MDL + "(601, 'Financiamentos à importação', 'financiamento à importação')",
    INSERT_TIP_MDL + "(690, 'Financiamentos à importação', 'financiamento de projeto')",
    INSERT_TIP_MDL + "(701, 'Financiamentos com intervenência', 'aquisição de bens com intervenência – veículos autom.')",
    INSERT_TIP_MDL + "(702, 'Financiamentos com intervenência', 'aquisição de bens com intervenência – outros bens')",
    INSERT_TIP_MDL + "(790, 'Financiamentos com intervenência', 'financiamento de projeto')",
    INSERT_TIP_MDL + "(799, 'Financiamentos com intervenência', 'outros financiamentos com intervenência')",
    INSERT_TIP_MDL + "(801, 'Financiamentos rurais e agroindustriais', 'custeio e pré-custeio')",
    INSERT_TIP_MDL + "(802, 'Financiamentos rurais e agroindustriais', 'investimento e capital de giro de financiam. agroindustr.')",
    INSERT_TIP_MDL + "(803, 'Financiamentos rurais e agroindustriais', 'comercialização e pré-comercialização')",
    INSERT_TIP_MDL + "(804, 'Financiamentos rurais e agroindustriais', 'industrialização')",
    INSERT_TIP_MDL + "(890, 'Financiamentos rurais e agroindustriais', 'financiamento de projeto-')",
    INSERT_TIP_MDL + "(901, 'Financiamentos imobiliários', 'financiamento habitacional – SFH')",
    INSERT_TIP_MDL + "(902, 'Financiamentos imobiliários', 'financiamento habitacional – exceto SFH')",
    INSERT_TIP_MDL + "(903, 'Financiamentos imobiliários', 'financiamento imobiliário – empreendim, exceto habitac.')",
    INSERT_TIP_MDL + "(990, 'Financiamentos imobiliários', 'financiamento de projeto')",
    INSERT_TIP_MDL + "(1001, 'Financiamentos de títulos e valores mobiliários', 'financiamento de TVM')",
    INSERT_TIP_MDL + "(1101, 'Financiamentos de infraestrutura e desenvolvimento', 'financiamento de infraestrutura e desenvolvimento')",
    INSERT_TIP_MDL + "(1190, 'Financiamentos de infraestrutura e desenvolvimento', 'financiamento de projeto')",
    INSERT_TIP_MDL + "(1201, 'Operações de arrendamento', 'arrendamento financeiro exceto veículos automotores e imóveis')",
    INSERT_TIP_MDL + "(1202, 'Operações de arrendamento', 'arrendamento financeiro imobiliário')",
    INSERT_TIP_MDL + "(1203, 'Operações de arrendamento', 'subarrendamento')",
    INSERT_TIP_MDL + "(1205, 'Operações de arrendamento', 'arrendamento operacional')",
    INSERT_TIP_MDL + "(1206, 'Operações de arrendamento', 'arrendamento financeiro de veículos automotores')",
    INSERT_TIP_MDL + "(1207, 'Operações de arrendamento', 'arrendamento financeiro de veículos automotores acima de 2 toneladas')",
    INSERT_TIP_MDL + "(1290, 'Operações de arrendamento', 'financiamento de projeto')",
    INSERT_TIP_MDL + "(1301, 'Outros créditos', 'avais e fianças honrados')",
    INSERT_TIP_MDL + "(1302, 'Outros créditos', 'devedores por compra de valores e bens')",
    INSERT_TIP_MDL + "(1303, 'Outros créditos', 'títulos e créditos a receber')",
    INSERT_TIP_MDL + "(1304, 'Outros créditos', 'cartão de crédito - compra à vista e parcelado lojista')",
    INSERT_TIP_MDL + "(1350, 'Outros créditos', 'recebíveis adquiridos')",
    INSERT_TIP_MDL + "(1390, 'Outros créditos', 'financiamento de projeto')",
    INSERT_TIP_MDL + "(1399, 'Outros créditos', 'outros com característica de crédito')"
  )

  /**
   * Dictionary comments for SCR_TIP_MDL and its columns; these need the table to exist first, like
   * the other comment lists. As in COMMENT_TIP_GAR, the sample code 0101 matches the stored number
   * 101.
   */
  val COMMENT_TIP_MDL: List[String] = List(
    s"""COMMENT ON TABLE ${QueryConstants.SCHEMA}.SCR_TIP_MDL IS 'MNEMONICO:SCR TIPO MODALIDADE
DESCRIÇÃO:TABELA COM AS DESCRIÇÕES DOS TIPOS MODALIDADES DAS OPERAÇÕES DESCRITAS NO SCR DO BACEN'""",
    s"""COMMENT ON COLUMN ${QueryConstants.SCHEMA}.SCR_TIP_MDL.ID_TIP_MDL IS
    'MNEMONICO:IDENTIFICADOR TIPO MODALIDADE
DESCRIÇÃO:CÓDIGO DE IDENTIFICAÇÃO DA MODALIDADE
ORIGEM: HDFS
EXEMPLO: 0101'""",
    s"""COMMENT ON COLUMN ${QueryConstants.SCHEMA}.SCR_TIP_MDL.DES_MDL IS
    'MNEMONICO:DESCRIÇÃO MODALIDADE
DESCRIÇÃO:DESCRIÇÃO DA MODALIDADE
ORIGEM: HDFS
EXEMPLO: Adiantamentos a depositantes
'""",
    s"""COMMENT ON COLUMN ${QueryConstants.SCHEMA}.SCR_TIP_MDL.DES_SUB_MDL IS
    'MNEMONICO:DESCRIÇÃO SUB MODALIDADE
DESCRIÇÃO:DESCRIÇÃO DA SUBMODALIDADE
ORIGEM: HDFS
EXEMPLO: financiamento de projeto
'"""
  )

}
